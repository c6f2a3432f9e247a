/*
 * Builds Value wrappers from plain Java data: type strings, enum constants, annotation
 * descriptions, collections of values, boxed scalars, Strings, and primitive, String or Class
 * arrays. newValue tries the scalar table first and then the array table, both by exact class
 * match, and rejects anything else. Array elements are turned into strings so PrimitiveType can
 * parse them back later.
 */
package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.util.Collection;

public class ValueFactory {

  public static Value newType(String type) {
    return new Value(new PrimitiveValue(PrimitiveType.L, type));
  }

  public static Value newEnum(String type, String name) {
    // The enum type goes through Type before it is stored, while the constant name is kept as
    // given.
    return new Value(new EnumValue(Type.getType(type).getClassName(), name));
  }

  public static Value newAnnotation(AnnotationInfo value) {
    return new Value(value);
  }

  public static Value newArray(Collection<Value> values) {
    // Elements keep the collection's iteration order.
    return new Value(new ArrayValue(values.toArray(new Value[values.size()])));
  }

  public static Value newValue(Object value) {
    // A null value throws NullPointerException here.
    Class<?> c = value.getClass();
    PrimitiveType type = getType(c);
    if (type != null) {
      return new Value(new PrimitiveValue(type, value.toString()));
    }
    PrimitiveArrayValue arrayValue = getArrayValue(value);
    if (arrayValue != null) {
      return new Value(arrayValue);
    }
    // A lone Class object also ends up here; type strings go through newType instead.
    throw new IllegalArgumentException("Unsupported type " + c);
  }

  private static PrimitiveType getType(Class<?> value) {
    // The boxed types and String are all final, so each value's class matches at most one branch.
    if (value == String.class) {
      return PrimitiveType.T;
    }
    if (value == Boolean.class) {
      return PrimitiveType.Z;
    }
    if (value == Character.class) {
      return PrimitiveType.C;
    }
    if (value == Byte.class) {
      return PrimitiveType.B;
    }
    if (value == Short.class) {
      return PrimitiveType.S;
    }
    if (value == Integer.class) {
      return PrimitiveType.I;
    }
    if (value == Float.class) {
      return PrimitiveType.F;
    }
    if (value == Long.class) {
      return PrimitiveType.J;
    }
    if (value == Double.class) {
      return PrimitiveType.D;
    }
    return null;
  }

  private static PrimitiveArrayValue getArrayValue(Object value) {
    Class<?> c = value.getClass();
    if (c == String[].class) {
      String[] v = (String[]) value;
      return new PrimitiveArrayValue(PrimitiveType.T, v);
    }
    if (c == Class[].class) {
      Class<?>[] v = (Class<?>[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        // Class names come from getName; for example, String.class gives "java.lang.String" and
        // int[].class gives "[I".
        vv[i] = v[i].getName();
      }
      return new PrimitiveArrayValue(PrimitiveType.L, vv);
    }
    if (c == boolean[].class) {
      boolean[] v = (boolean[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        vv[i] = String.valueOf(v[i]);
      }
      return new PrimitiveArrayValue(PrimitiveType.Z, vv);
    }
    if (c == byte[].class) {
      byte[] v = (byte[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        vv[i] = String.valueOf(v[i]);
      }
      return new PrimitiveArrayValue(PrimitiveType.B, vv);
    }
    if (c == char[].class) {
      char[] v = (char[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        // Each char becomes a one-character string, which C.parse reads back with charAt(0).
        vv[i] = String.valueOf(v[i]);
      }
      return new PrimitiveArrayValue(PrimitiveType.C, vv);
    }
    if (c == short[].class) {
      short[] v = (short[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        vv[i] = String.valueOf(v[i]);
      }
      return new PrimitiveArrayValue(PrimitiveType.S, vv);
    }
    if (c == int[].class) {
      int[] v = (int[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        // For example, {1, 2} becomes ["1", "2"] tagged I, which I.parse rebuilds as an int[].
        vv[i] = String.valueOf(v[i]);
      }
      return new PrimitiveArrayValue(PrimitiveType.I, vv);
    }
    if (c == long[].class) {
      long[] v = (long[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        vv[i] = String.valueOf(v[i]);
      }
      return new PrimitiveArrayValue(PrimitiveType.J, vv);
    }
    if (c == float[].class) {
      float[] v = (float[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        // String.valueOf gives text that Float.valueOf reads back to the same float, NaN and
        // infinities included.
        vv[i] = String.valueOf(v[i]);
      }
      return new PrimitiveArrayValue(PrimitiveType.F, vv);
    }
    if (c == double[].class) {
      double[] v = (double[]) value;
      String[] vv = new String[v.length];
      for (int i = 0; i < v.length; i++) {
        vv[i] = String.valueOf(v[i]);
      }
      return new PrimitiveArrayValue(PrimitiveType.D, vv);
    }
    // Returning null tells newValue that no array kind matched.
    return null;
  }
}
