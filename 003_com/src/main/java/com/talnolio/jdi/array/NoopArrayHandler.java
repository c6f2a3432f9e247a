/*
 * Pass-through handler: the target is always the wrapped reference, and both conversion methods
 * return their argument unchanged, including null. Callers therefore get the same interface
 * whether or not conversion applies.
 */
package com.talnolio.jdi.array;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.Value;

import java.util.List;

public class NoopArrayHandler implements ArrayHandler {
  private final ArrayReference arrayReference;

  public NoopArrayHandler(ArrayReference arrayReference) {
    this.arrayReference = arrayReference;
  }

  @Override
  public ArrayReference getTarget() {
    return arrayReference;
  }

  @Override
  public <T extends Value> List<T> convertToTargetCompatible(List<T> values) {
    return values;
  }

  @Override
  public <T extends Value> T convertToTargetCompatible(T value) {
    return value;
  }
}
