/*
 * Wraps a debugger ClassType and adjusts what it reports and how it invokes. Interface lists drop
 * Griffin markers through VmUtil, and superclass skips Griffin objects. Method lookup walks this
 * layer's methods() when changeMethods() is on. Static invocation, construction and static field
 * writes choose between the VM's DebuggerIntegration and the proxy type. A replaced method is
 * checked first. Debugger integration is used when access changing is enabled and either the VM is
 * Griffin or the declaring class name is versioned. Otherwise the call goes to the proxy type.
 * Results are wrapped with JRWrapper.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.VmUtil;

import java.util.Iterator;
import java.util.List;

public class JRClassType extends JRReferenceType implements ClassType {
  public JRClassType(JRVirtualMachine virtualMachine, ClassType underlying, String fakeName) {
    super(virtualMachine, underlying, fakeName);
  }

  public JRClassType(JRVirtualMachine virtualMachine, ClassType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ClassType underlying() {
    return (ClassType)super.underlying();
  }

  @Override
  protected ClassType underlyingType() {
    return (ClassType)super.underlyingType();
  }

  @Override
  protected ClassType proxyType() {
    return (ClassType)super.proxyType();
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#allInterfaces()
   */
  @Override
  public List<InterfaceType> allInterfaces() {
    // Filtering works on the raw types before wrapping.
    return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), VmUtil.filterGriffinMarker(jrVirtualMachine(), underlyingType().allInterfaces()));
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#concreteMethodByName(java.lang.String, java.lang.String)
   */
  @Override
  public Method concreteMethodByName(final String name, final String signature) {
    // When method changes are off, the underlying lookup is wrapped directly. Otherwise the search
    // uses this type's own methods() list.
    if (!changeMethods()) {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().concreteMethodByName(name, signature));
    }
    
    for (Iterator<Method> methods = methods().iterator(); methods.hasNext();) {
      Method method = methods.next();
      if (method.name().equals(name) && method.signature().equals(signature)) {
        // An abstract match stops the search with null instead of looking further up the
        // hierarchy.
        if (method.isAbstract()) { 
          return null;
        }
        return method;
      }
    }

    // Recursion goes through superclass(), which skips Griffin objects. For example, C extends B
    // extends Object: a miss in C tries B, then Object, then ends with null.
    if (superclass() != null) {
      return superclass().concreteMethodByName(name, signature);
    }

    return null;
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#interfaces()
   */
  @Override
  public List<InterfaceType> interfaces() {
    return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), VmUtil.filterGriffinMarker(jrVirtualMachine(), underlyingType().interfaces()));
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#invokeMethod(com.sun.jdi.ThreadReference, com.sun.jdi.Method, java.util.List, int)
   */
  @Override
  public Value invokeMethod(ThreadReference thread, Method method, List< ? extends Value> arguments, final int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    // The callback gets jrMethod, whose name, signature and declaring type feed the
    // debugger-integration calls, and targetMethod, which is checked for a replacement or passed
    // to the proxy type.
    JRWrappedCall<Value> wrapped = new JRWrappedCall<Value>(jrVirtualMachine(), Value.class, new JRWrappedCall.Call<Value>() {
      @Override
      public Value invoke(final ThreadReference t, Method jrMethod, Method targetMethod, final List< ? extends Value> args, final int opts) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
        final ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());
        // A Griffin VM or a versioned name on the target's declaring class is enough to route the
        // call through debugger integration.
        boolean invokeWithDebuggerIntegration =
            jrVirtualMachine().isGriffin() || RebelConventions.isVersionedClassName(targetMethod.declaringType().name());
        // A replacement is checked first and wins even when changeMethodAccess() is off. No object
        // is passed because this is a class-level call.
        if (di != null && di.hasReplacement(targetMethod)) {
          return di.invokeReplacedMethod(t, targetType, null, jrMethod.name(), jrMethod.signature(), args, opts);
        }
        if (di != null && changeMethodAccess() && invokeWithDebuggerIntegration) {
          return di.invokeMethod(t, targetType, null, jrMethod.name(), jrMethod.signature(), args, opts);
        }
        // Reached when there is no DebuggerIntegration, access changing is off, or the target is
        // neither Griffin nor versioned.
        return proxyType().invokeMethod(t, targetMethod, args, opts);
      }
    });
    return wrapped.invoke(thread, method, arguments, options);
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#newInstance(com.sun.jdi.ThreadReference, com.sun.jdi.Method, java.util.List, int)
   */
  @Override
  public ObjectReference newInstance(ThreadReference thread, Method method, List< ? extends Value> arguments, final int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    // Routes like invokeMethod but without a replacement check, so constructors are redirected
    // only by the access and versioning conditions.
    JRWrappedCall<ObjectReference> wrapped = new JRWrappedCall<ObjectReference>(jrVirtualMachine(), ObjectReference.class, new JRWrappedCall.Call<ObjectReference>() {
      @Override
      public ObjectReference invoke(final ThreadReference t, Method jrMethod, Method targetMethod, final List< ? extends Value> args, final int opts) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
        final ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());
        boolean invokeWithDebuggerIntegration =
            jrVirtualMachine().isGriffin() || RebelConventions.isVersionedClassName(targetMethod.declaringType().name());

        if (di != null && changeMethodAccess() && invokeWithDebuggerIntegration) {
          // Only the constructor signature is passed; no method name is needed.
          return di.newInstance(t, targetType, jrMethod.signature(), args, opts);
        }
        return proxyType().newInstance(t, targetMethod, args, opts);
      }
    });
    return wrapped.invoke(thread, method, arguments, options);
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#isEnum()
   */
  @Override
  public boolean isEnum() {
    return underlyingType().isEnum();
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#setValue(com.sun.jdi.Field, com.sun.jdi.Value)
   */
  @Override
  public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    // The field is resolved to its target first, so the versioning check reads the target field's
    // declaring class name.
    Field targetField = VmUtil.getTargetField(field);
    Value unwrappedValue = JRWrapper.unwrap(value);
    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    if (di != null && changeFieldAccess() &&
        (jrVirtualMachine().isGriffin() || RebelConventions.isVersionedClassName(targetField.declaringType().name()))) {
      // Null object: the static field is written on the class, not on an instance.
      di.setFieldValue(null, targetField, unwrappedValue);
    } else {
      proxyType().setValue(targetField, unwrappedValue);
    }
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#subclasses()
   */
  @Override
  public List<ClassType> subclasses() {
    return JRWrapper.wrapClassTypes(jrVirtualMachine(), underlyingType().subclasses());
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.ClassType#superclass()
   */
  @Override
  public ClassType superclass() {
    ClassType sc = underlyingType().superclass();
    // Only in a Griffin VM, consecutive Griffin-object superclasses are skipped; for example C,
    // G1, G2, Object yields Object.
    while (jrVirtualMachine().isGriffin() && jrVirtualMachine().isGriffinObject(sc))
      sc = sc.superclass();

    return JRWrapper.wrap(jrVirtualMachine(), sc);
  }
}
