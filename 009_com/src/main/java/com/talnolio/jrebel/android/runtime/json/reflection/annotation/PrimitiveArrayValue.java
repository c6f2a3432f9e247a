package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

import java.util.Arrays;

public class PrimitiveArrayValue implements Deserializable {

  private final PrimitiveType type;
  private final String[] values;

  public PrimitiveArrayValue(PrimitiveType type, String[] values) {
    this.type = type;
    this.values = values;
  }

  public Object deserialize(ClassLoader cl) {
    return type.parse(values, cl);
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }

  public String toString(ClassLoader cl) {
    return toString();
  }
}
