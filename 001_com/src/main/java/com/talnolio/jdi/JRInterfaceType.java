/*
 * Wraps a debugger InterfaceType the same way as the class wrapper. Implementors and subinterfaces
 * are wrapped as given, while superinterfaces first drop Griffin markers through VmUtil.
 * invokeMethod runs through JRWrappedCall. It sends the call to the VM's DebuggerIntegration when
 * access changing is on and either the VM is Griffin or the target method's declaring class has a
 * versioned name. Otherwise the proxy type performs the invocation.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.VmUtil;

import java.util.List;

public class JRInterfaceType extends JRReferenceType implements InterfaceType {
  public JRInterfaceType(JRVirtualMachine virtualMachine, InterfaceType underlying, String fakeName) {
    super(virtualMachine, underlying, fakeName);
  }

  public JRInterfaceType(JRVirtualMachine virtualMachine, InterfaceType underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected InterfaceType underlying() {
    return (InterfaceType)super.underlying();
  }

  @Override
  protected InterfaceType underlyingType() {
    return (InterfaceType)super.underlyingType();
  }

  @Override
  protected InterfaceType proxyType() {
    return (InterfaceType)super.proxyType();
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.InterfaceType#implementors()
   */
  @Override
  public List<ClassType> implementors() {
    // Not filtered for Griffin markers, unlike superinterfaces.
    return JRWrapper.wrapClassTypes(jrVirtualMachine(), underlyingType().implementors());
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.InterfaceType#subinterfaces()
   */
  @Override
  public List<InterfaceType> subinterfaces() {
    return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), underlyingType().subinterfaces());
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.InterfaceType#superinterfaces()
   */
  @Override
  public List<InterfaceType> superinterfaces() {
    // Markers are removed from the raw list before the remaining types are wrapped.
    return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), VmUtil.filterGriffinMarker(jrVirtualMachine(), underlyingType().superinterfaces()));
  }

  /* (non-Javadoc)
   * @see com.sun.jdi.InterfaceType#invokeMethod(com.sun.jdi.ThreadReference, com.sun.jdi.Method, java.util.List, int)
   */
  @Override
  public Value invokeMethod(ThreadReference thread, Method method, List< ? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
    // Unlike the class version, there is no replacement lookup, so replaced methods get no special
    // dispatch on interfaces.
    JRWrappedCall<Value> wrapped = new JRWrappedCall<Value>(jrVirtualMachine(), Value.class, new JRWrappedCall.Call<Value>() {
      @Override
      public Value invoke(ThreadReference t, Method jrMethod, Method targetMethod, List< ? extends Value> args, int opts) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
        final ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());
        boolean invokeWithDebuggerIntegration =
            jrVirtualMachine().isGriffin() || RebelConventions.isVersionedClassName(targetMethod.declaringType().name());

        if (di != null && changeMethodAccess() && invokeWithDebuggerIntegration) {
          // Null object: the method is invoked on the interface type, not on an instance.
          return di.invokeMethod(t, targetType, null, jrMethod.name(), jrMethod.signature(), args, opts);
        }
        // Reached when there is no DebuggerIntegration, changeMethodAccess() is off, or the target
        // is neither Griffin nor versioned.
        return proxyType().invokeMethod(t, targetMethod, args, opts);
      }
    });
    return wrapped.invoke(thread, method, arguments, options);
  }
}
