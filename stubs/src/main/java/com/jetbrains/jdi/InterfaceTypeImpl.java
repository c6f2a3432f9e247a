/*
 * Stand-in for JetBrains' JDI (see JdkMirrors): an interface type, with the async member that IntelliJ calls.
 */
package com.jetbrains.jdi;

import com.sun.jdi.InterfaceType;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class InterfaceTypeImpl extends ReferenceTypeImpl implements InterfaceType {

  public CompletableFuture<List<InterfaceType>> superinterfacesAsync() {
    return JdkMirrors.async(this::superinterfaces);
  }
}
