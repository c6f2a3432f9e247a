/*
 * Returns an interface type's superinterfaces as a future, dropping the VM's marker interface and
 * wrapping each one that remains.
 */
package com.talnolio.jrebel.idea.di.mirror;

import com.jetbrains.jdi.InterfaceTypeImpl;
import com.sun.jdi.InterfaceType;
import com.talnolio.jdi.JRInterfaceType;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class JrJbInterfaceType extends JrJbReferenceType<JRInterfaceType> {

  public JrJbInterfaceType(JRInterfaceType delegate) {
    super(delegate);
  }

  /**
   * Narrows the unwrapped mirror to InterfaceTypeImpl. Any other target class causes a
   * ClassCastException.
   */
  public InterfaceTypeImpl underlying() {
    return (InterfaceTypeImpl)super.underlying();
  }

  public CompletableFuture<List<InterfaceType>> superinterfacesAsync() {
    JRVirtualMachine vm = delegate().jrVirtualMachine();
    // An interface whose only superinterface is the marker yields an empty list.
    return underlying()
      .superinterfacesAsync()
      .thenApply((interfaces) -> interfaces.stream()
        .filter((interfaceType) -> !interfaceType.equals(vm.getGriffinMarker()))
        .map((interfaceType) -> JRWrapper.wrap(vm, interfaceType)).collect(Collectors.toList()));
  }
}
