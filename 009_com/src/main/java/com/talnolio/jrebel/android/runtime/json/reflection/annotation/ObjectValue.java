package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

import java.util.Arrays;

/**
 * An annotation value that is already an object of the app's class loader (a default read by reflection).
 */
public class ObjectValue implements Deserializable {

  private final Object value;

  public ObjectValue(Object value) {
    this.value = value;
  }

  public Object deserialize(ClassLoader cl) {
    return value;
  }

  @Override
  public String toString() {
    return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
  }

  public String toString(ClassLoader cl) {
    return toString();
  }
}
