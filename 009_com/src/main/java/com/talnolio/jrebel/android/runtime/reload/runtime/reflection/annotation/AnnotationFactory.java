/*
 * Turns stored AnnotationInfo records into annotation instances. Each instance is a Proxy for the
 * annotation interface backed by an AnnotationHandler holding one Value per element: the record's
 * value when present, otherwise the default from the type's registry class info, or from
 * AnnotationClassInfoFactory when the registry has none. The array helpers map collections of
 * records to arrays in iteration order.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.annotation;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;
import com.talnolio.jrebel.android.runtime.classinfo.RuntimeClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationClassInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.Value;
import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionMethodHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class AnnotationFactory {

    static {
        LoggerFactory.getLogger(AnnotationFactory.class);
    }

    @SuppressWarnings("unchecked")
    public static <A extends Annotation> Annotation[] newAnnotations(ClassLoader classLoader, Collection<AnnotationInfo> annotationInfos) {
        // A null record yields a null slot, since newAnnotation returns null for it.
        Annotation[] annotations = new Annotation[annotationInfos.size()];
        int i = 0;
        for (AnnotationInfo annotationInfo : annotationInfos) {
            annotations[i++] = AnnotationFactory.newAnnotation(classLoader, annotationInfo);
        }
        return annotations;
    }

    @SuppressWarnings("unchecked")
    public static <A extends Annotation> Annotation[][] newParameterAnnotations(ClassLoader classLoader, Collection<? extends Collection<AnnotationInfo>> annotationInfos) {
        // One outer entry per inner collection, each filled by newAnnotations.
        Annotation[][] annotations = new Annotation[annotationInfos.size()][];
        int i = 0;
        for (Collection<AnnotationInfo> annotationInfo : annotationInfos) {
            annotations[i++] = newAnnotations(classLoader, annotationInfo);
        }
        return annotations;
    }

    public static Annotation newAnnotation(ClassLoader classLoader, AnnotationInfo data) {
        if (data == null) {
            return null;
        }
        Class< ? extends Annotation> clazz = newAnnotationClass(classLoader, data.getClassName());
        return newAnnotation(clazz, data);
    }

    @SuppressWarnings("unchecked")
    public static Class< ? extends Annotation> newAnnotationClass(ClassLoader loader, String className) {
        Class<?> c;
        try {
            c = loader.loadClass(className);
        }
        catch (ClassNotFoundException e) {
            // A missing class and a non-annotation class both end in IllegalStateException; the
            // unchecked cast below follows the isAnnotation check.
            throw new IllegalStateException("Could not find annoation class " + className);
        }
        if (!c.isAnnotation()) {
            throw new IllegalStateException("Class " + className + " is not annoation.");
        }
        return (Class< ? extends Annotation>) c;
    }

    @SuppressWarnings("unchecked")
    public static <A extends Annotation> A newAnnotation(Class<A> type, AnnotationInfo data) {
        if (data == null) {
            return null;
        }
        RuntimeClassInfo classInfo = ClassInfoRegistryClient.getInstance()
                .resolveClassInfo(type);
        AnnotationClassInfo annotationClassInfo;
        // Registry info, when resolvable, supplies the defaults; otherwise they come from the
        // type's own reflected defaults.
        if (classInfo != null) {
            annotationClassInfo = classInfo.annotationInfo;
        }
        else {
            annotationClassInfo = AnnotationClassInfoFactory.newNotReloadableClassInfo(type);
        }

        // Insertion order follows ReflectionMethodHelper.getDeclaredMethods and is the order the
        // handler's toString prints.
        Map<String, Value> memberValues = new LinkedHashMap<String, Value>();
        for (Method method : ReflectionMethodHelper.getDeclaredMethods(type)) {
            String name = method.getName();
            Value value = data.getValue(name);
            if (value == null) {
                // An element with neither stored value nor default is stored as null, and reading
                // it later makes the handler throw IllegalArgumentException.
                value = annotationClassInfo.getDefaultValue(name);
            }
            memberValues.put(name, value);
        }
        AnnotationHandler ih = new AnnotationHandler(type, memberValues);
        // The proxy is defined in the annotation type's own loader and implements only that type.
        return (A) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, ih);
    }

}
