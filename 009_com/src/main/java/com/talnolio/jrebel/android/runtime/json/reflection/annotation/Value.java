/*
 * Wraps exactly one kind of annotation member value, chosen by whichever field is non-null, and
 * forwards toString, toString(cl) and deserialize to it. The fields are checked in the order p, e,
 * a, v, l, o. If more than one is set, the first in that order wins.
 */
package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

public class Value implements Deserializable {

  // Short public field names form the serialized JSON keys
  public PrimitiveValue p;
  public EnumValue e;
  public AnnotationInfo a;
  public PrimitiveArrayValue v;
  public ArrayValue l;
  /**
   * Because it is transient, this field is skipped by Java serialization and by JSON libraries
   * that honour the modifier.
   */
  public transient ObjectValue o;

  public Value() {
  }

  public Value(PrimitiveValue primitive) {
    this.p = primitive;
  }

  public Value(EnumValue enumValue) {
    this.e = enumValue;
  }

  public Value(AnnotationInfo annotation) {
    this.a = annotation;
  }

  public Value(PrimitiveArrayValue primitiveArray) {
    this.v = primitiveArray;
  }

  public Value(ArrayValue array) {
    this.l = array;
  }

  public Value(ObjectValue objectValue) {
    this.o = objectValue;
  }

  /**
   * Equality and hashCode use only the content's text, so the kind of value is not compared: an
   * int 1 and a String "1" both print as 1 and are equal.
   */
  public boolean equals(Object other) {
    if (!(other instanceof Value)) {
      return false;
    }
    return this.toString().equals(other.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  private Deserializable getContent() {
    Deserializable result = getContentOrNull();
    if (result == null) {
      throw new IllegalStateException("Unset");
    }
    return result;
  }

  private Deserializable getContentOrNull() {
    if (p != null) {
      return p;
    }
    if (e != null) {
      return e;
    }
    if (a != null) {
      return a;
    }
    if (v != null) {
      return v;
    }
    if (l != null) {
      return l;
    }
    if (o != null) {
      return o;
    }
    return null;
  }

  @Override
  public String toString() {
    Deserializable result = getContentOrNull();
    return result == null ? "Unset" : result.toString();
  }

  public String toString(ClassLoader cl) {
    return getContent().toString(cl);
  }

  public Object deserialize(ClassLoader cl) {
    return getContent().deserialize(cl);
  }
}
