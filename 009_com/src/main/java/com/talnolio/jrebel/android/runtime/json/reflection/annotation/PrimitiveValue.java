/*
 * Pairs one value string with its PrimitiveType letter and parses the string only when deserialize
 * is called.
 */
package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

public class PrimitiveValue implements Deserializable {

  private final PrimitiveType type;
  private final String value;

  public PrimitiveValue(PrimitiveType type, String value) {
    this.type = type;
    this.value = value;
  }

  public Object deserialize(ClassLoader cl) {
    return type.parse(value, cl);
  }

  @Override
  public String toString() {
    return value;
  }

  public String toString(ClassLoader cl) {
    // Type values print as "class Name", the same form Class.toString gives for a class.
    if (type == PrimitiveType.L) {
      return "class " + value;
    }
    return value;
  }
}
