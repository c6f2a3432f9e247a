/*
 * Maps each type letter to parsers that turn strings back into values. Z, C, B, S, I, F, J and D
 * build boxed scalars, or primitive arrays of boolean, char, byte, short, int, float, long and
 * double. T returns String data unchanged, and L resolves class names to Class objects through
 * ReflectionUtil and the given loader. Each constant implements both the single-string form and
 * the string-array form, so callers pick a constant and then call parse.
 */
package com.talnolio.jrebel.android.runtime.json.reflection.annotation;

import com.talnolio.jrebel.android.runtime.reload.runtime.reflection.ReflectionUtil;

public enum PrimitiveType {

  Z {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      // Boolean.valueOf yields true only for "true" in any letter case; every other string, null
      // included, gives false, and nothing throws.
      return Boolean.valueOf(s);
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      boolean[] r = new boolean[s.length];
      for (int i = 0; i < s.length; i++) {
        r[i] = Boolean.valueOf(s[i]);
      }
      return r;
    }
  },
  C {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      // Only the first character is kept: "ab" gives 'a', and an empty string throws
      // StringIndexOutOfBoundsException.
      return Character.valueOf(s.charAt(0));
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      char[] r = new char[s.length];
      for (int i = 0; i < s.length; i++) {
        r[i] = s[i].charAt(0);
      }
      return r;
    }
  },
  B {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      // Text outside the byte range of -128 to 127 throws NumberFormatException, for example
      // "200".
      return Byte.valueOf(s);
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      byte[] r = new byte[s.length];
      for (int i = 0; i < s.length; i++) {
        r[i] = Byte.valueOf(s[i]);
      }
      return r;
    }
  },
  S {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      return Short.valueOf(s);
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      short[] r = new short[s.length];
      for (int i = 0; i < s.length; i++) {
        r[i] = Short.valueOf(s[i]);
      }
      return r;
    }
  },
  I {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      return Integer.valueOf(s);
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      int[] r = new int[s.length];
      for (int i = 0; i < s.length; i++) {
        r[i] = Integer.valueOf(s[i]);
      }
      return r;
    }
  },
  F {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      return Float.valueOf(s);
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      float[] r = new float[s.length];
      for (int i = 0; i < s.length; i++) {
        r[i] = Float.valueOf(s[i]);
      }
      return r;
    }
  },
  J {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      return Long.valueOf(s);
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      long[] r = new long[s.length];
      for (int i = 0; i < s.length; i++) {
        r[i] = Long.valueOf(s[i]);
      }
      return r;
    }
  },
  D {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      return Double.valueOf(s);
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      double[] r = new double[s.length];
      for (int i = 0; i < s.length; i++) {
        r[i] = Double.valueOf(s[i]);
      }
      return r;
    }
  },
  T {
    @Override
    public final Object parse(String s, ClassLoader cl) {
      return s;
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      // The same array object is returned, not a copy.
      return s;
    }
  },
  L {
    @Override
    public final Class<?> parse(String s, ClassLoader cl) {
      return ReflectionUtil.toClassType(s, cl);
    }

    @Override
    public final Object parse(String[] s, ClassLoader cl) {
      Class<?>[] r = new Class[s.length];
      for (int i = 0; i < s.length; i++) {
        // Each name is resolved by the single-string parse of this same constant.
        r[i] = this.parse(s[i], cl);
      }
      return r;
    }
  };

  /**
   * Parses one string into a boxed value, a String or a Class, depending on the constant.
   */
  public abstract Object parse(String s, ClassLoader cl);

  public abstract Object parse(String[] s, ClassLoader cl);
}
