/*
 * Serves each call on an annotation proxy from a map of element name to Value. invoke first
 * unwraps calls through "__jr_selector__" into the target Method and its real arguments. It
 * answers annotationType, toString, hashCode and equals itself and treats any other no-argument
 * call as an element read, deserializing the stored Value with the annotation type's loader.
 * equals compares annotation type and member map; hashCode uses the map alone.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.annotation;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.Value;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic.DynamicMethodHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationHandler implements InvocationHandler {

    /**
     * Traces each invocation with its arguments.
     */
    private static final Logger logger = LoggerFactory.getLogger(AnnotationHandler.class);

    private final Class<? extends Annotation> annotationType;
    /**
     * The caller's map is kept as passed; its iteration order is the order toString prints.
     */
    private Map<String, Value> memberValues;

    public AnnotationHandler(Class<? extends Annotation> annotationType, Map<String, Value> memberValues) {
        this.annotationType = annotationType;
        this.memberValues = memberValues;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("__jr_selector__")) {
            // For this selector args[0] is an Integer index and args[1] the real argument array;
            // DynamicMethodHelper maps the index to the method to handle.
            Integer i = (Integer) args[0];
            args = (Object[]) args[1];
            method = DynamicMethodHelper.getMethod(proxy, method, i);
        }
        logger.trace("invoke {} {}", method, Arrays.toString(args));
        String member = method.getName();
        if (args == null || args.length == 0) {
            // These three are answered by the handler's own overrides below, not by element
            // values.
            if (member.equals("hashCode")) {
                return hashCode();
            }
            else if (member.equals("toString")) {
                return toString();
            }
            else if (member.equals("annotationType")) {
                return annotationType;
            }
            // Any other no-argument call is an element read.
            return getMemberValue(member);
        }
        if (args.length == 1 && member.equals("equals")) {
            return equals(args[0]);
        }
        // Calls with arguments, other than one-argument equals, are rejected.
        throw new IllegalStateException("Unkown method " + method);
    }

    @Override
    public String toString() {
        // The string is the annotation type name ("@Fully.Qualified.Name")
        // followed by the members (<member name>=<member value>),
        // separated by ", " and surrounded by "(" and ")".
        //
        // e.g. "@Fully.Qualified.Name(detail, detail, detail)"
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(annotationType.getName());
        sb.append("(");

        for (Iterator<Map.Entry<String, Value>> i = memberValues.entrySet().iterator(); i.hasNext();) {
            Map.Entry<String, Value> detail = i.next();
            sb.append(detail.getKey());
            sb.append("=");
            // Values are rendered by Value.toString with the annotation type's loader; ", " goes
            // only between entries.
            sb.append(detail.getValue().toString(this.annotationType.getClassLoader()));
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to another proxy handled by an AnnotationHandler
        // with the same member values.
        if (other == null) {
            return false;
        }
        if (!Proxy.isProxyClass(other.getClass())) {
            return false;
        }
        InvocationHandler ih = Proxy.getInvocationHandler(other);
        // The exact handler class is required, so proxies with any other handler, subclasses
        // included, compare unequal; maps then compare through Map.equals on Value entries.
        if (!getClass().equals(ih.getClass())) {
            return false;
        }
        AnnotationHandler that = (AnnotationHandler) ih;
        return this.annotationType.equals(that.annotationType) && this.memberValues.equals(that.memberValues);
    }

    @Override
    public int hashCode() {
        // Based on the member values only
        return memberValues.hashCode();
    }

    private Object getMemberValue(String member) {
        Value value = memberValues.get(member);
        // Covers both unknown names and elements stored with neither value nor default.
        if (value == null) {
            throw new IllegalArgumentException("Unknown annoation element " + annotationType.getName() + "." + member);
        }
        try {
            // as in AnnotationInfo: keeps the catch below legal
            if (false) {
                throw (ClassNotFoundException) null;
            }
            // Each read deserializes again with the annotation type's loader; a missing class
            // becomes IllegalStateException carrying the exception message.
            return value.deserialize(annotationType.getClassLoader());
        }
        catch (ClassNotFoundException e) {
            throw new IllegalStateException("Could not find type " + e.getMessage());
        }
    }
    
}
