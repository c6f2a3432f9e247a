/*
 * Stand-in for JetBrains' JDI (see JdkMirrors): an array, with the members that IntelliJ calls.
 */
package com.jetbrains.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class ArrayReferenceImpl extends ObjectReferenceImpl implements ArrayReference {

  public CompletableFuture<Integer> lengthAsync() {
    return JdkMirrors.async(this::length);
  }

  public CompletableFuture<List<Value>> getValuesAsync(int index, int length) {
    return JdkMirrors.async(() -> getValues(index, length));
  }

  /** The JDK's JDI always checks that the values can be assigned. */
  public void setValues(int index, List<? extends Value> values, int srcIndex, int length, boolean checkAssignable)
      throws InvalidTypeException, ClassNotLoadedException {
    setValues(index, values, srcIndex, length);
  }
}
