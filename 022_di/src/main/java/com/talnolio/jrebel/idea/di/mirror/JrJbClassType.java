/*
 * Returns a class type's superclass, and its interfaces minus the marker interface, as futures.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.ClassTypeImpl;
import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;
import com.talnolio.jdi.JRClassType;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class JrJbClassType extends JrJbReferenceType<JRClassType> {

  public JrJbClassType(JRClassType delegate) {
    super(delegate);
  }

  /**
   * The superclass is read synchronously from the delegate, so the call blocks the caller and
   * returns a future that is already complete.
   */
  public CompletableFuture<ClassType> superclassAsync() {
    return CompletableFuture.completedFuture(delegate().superclass());
  }

  public CompletableFuture<List<InterfaceType>> interfacesAsync() {
    // The VM is captured once so the lambda can compare each interface with its marker and wrap
    // the rest. For example, [A, marker, B] becomes wrapped [A, B].
    JRVirtualMachine vm = delegate().jrVirtualMachine();
    // hide the JRebel marker interface from the debugger
    return ((ClassTypeImpl) underlying())
      .interfacesAsync()
      .thenApply((interfaces) -> interfaces.stream()
        .filter((interfaceType) -> !interfaceType.equals(vm.getGriffinMarker()))
        .map((interfaceType) -> JRWrapper.wrap(vm, interfaceType)).collect(Collectors.toList()));
  }
}
