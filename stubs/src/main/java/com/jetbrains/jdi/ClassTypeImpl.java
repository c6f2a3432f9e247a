/*
 * Stand-in for JetBrains' JDI (see JdkMirrors): a class type, with the async members that IntelliJ calls.
 */
package com.jetbrains.jdi;

import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class ClassTypeImpl extends ReferenceTypeImpl implements ClassType {

  public CompletableFuture<ClassType> superclassAsync() {
    return JdkMirrors.async(this::superclass);
  }

  public CompletableFuture<List<InterfaceType>> interfacesAsync() {
    return JdkMirrors.async(this::interfaces);
  }
}
