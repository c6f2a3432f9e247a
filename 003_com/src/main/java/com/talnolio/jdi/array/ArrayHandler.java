/*
 * Gives the array a debugger operation should act on and converts values so they can be stored in
 * that array.
 */
package com.talnolio.jdi.array;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.Value;

import java.util.List;

public interface ArrayHandler {
  ArrayReference getTarget();

  <T extends Value> List<T> convertToTargetCompatible(List<T> values);

  <T extends Value> T convertToTargetCompatible(T value);
}
