/*
 * Stand-in for JetBrains' JDI (see JdkMirrors): the VirtualMachineManager of IntelliJ's debugger, over the JDK's.
 */
package com.jetbrains.jdi;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachineManager;

public abstract class VirtualMachineManagerImpl implements VirtualMachineManager {

  private static VirtualMachineManagerImpl vmm;

  public static synchronized VirtualMachineManager virtualMachineManager() {
    if (vmm == null) {
      vmm = (VirtualMachineManagerImpl) JdkMirrors.show(Bootstrap.virtualMachineManager());
    }
    return vmm;
  }
}
