/*
 * Stand-in for JetBrains' JDI (see JdkMirrors): a method, with the members that IntelliJ calls.
 */
package com.jetbrains.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.Type;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class MethodImpl implements Method {

  public CompletableFuture<List<Location>> allLineLocationsAsync() {
    return JdkMirrors.async(this::allLineLocations);
  }

  public CompletableFuture<List<Location>> allLineLocationsAsync(String stratumID, String sourceName) {
    return JdkMirrors.async(() -> allLineLocations(stratumID, sourceName));
  }

  /** @return the type of a JNI signature as the method's class sees it */
  public abstract Type findType(String signature) throws ClassNotLoadedException;
}
