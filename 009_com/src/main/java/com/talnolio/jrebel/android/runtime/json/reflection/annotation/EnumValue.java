/*
 * Names an enum type and one of its constants. deserialize loads the type through the given
 * loader, checks that it is an enum and looks up the constant with Enum.valueOf, which throws
 * IllegalArgumentException for an unknown constant name.
 */
package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

public class EnumValue implements Deserializable {

  private final String name;
  private final String value;

  public EnumValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public String toString() {
    return this.name + "." + this.value;
  }

  public String toString(ClassLoader cl) {
    return value;
  }

  public Object deserialize(ClassLoader cl) {
    Class<?> cls;
    try {
      cls = cl.loadClass(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("Could not enum type " + name);
    }
    if (!cls.isEnum()) {
      throw new IllegalStateException("Class " + name + " is not enum");
    }
    return Enum.valueOf((Class<? extends Enum>) cls, value);
  }
}
