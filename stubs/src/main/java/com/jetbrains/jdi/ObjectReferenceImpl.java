/*
 * Stand-in for JetBrains' JDI (see JdkMirrors): an object reference, with the async members that IntelliJ calls.
 */
package com.jetbrains.jdi;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;

import java.util.List;
import java.util.Map;

import java.util.concurrent.CompletableFuture;

public abstract class ObjectReferenceImpl implements ObjectReference {

  public CompletableFuture<ReferenceType> referenceTypeAsync() {
    return JdkMirrors.async(this::referenceType);
  }

  public CompletableFuture<Map<Field, Value>> getValuesAsync(List<? extends Field> fields) {
    return JdkMirrors.async(() -> getValues(fields));
  }
}
