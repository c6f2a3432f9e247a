/*
 * Converts request strings into String, boolean and numeric values by target class. It uses a
 * lookup table that is filled once in the static initializer and only read afterwards.
 */
package com.talnolio.jrebel.android.studio;

import java.util.HashMap;
import java.util.Map;

public class StringConverters {

  private static final Map<Class<?>, StringConverter> converters = new HashMap<Class<?>, StringConverter>();

  private static void register(Class<?> type, StringConverter converter) {
    converters.put(type, converter);
  }

  private static void registerPrimitive(Class<?> wrapper, Class<?> primitive, StringConverter converter) {
    converters.put(wrapper, converter);
    // Primitive and wrapper classes share one converter, so an int parameter receives a boxed
    // Integer, which Method.invoke unboxes.
    converters.put(primitive, converter);
  }

  static {

    register(String.class, new StringConverter() {
      @Override
      public Object convert(String data) {
        return data;
      }
    });

    registerPrimitive(Boolean.class, boolean.class, new StringConverter() {
      @Override
      public Object convert(String data) {
        return Boolean.valueOf(data);
      }
    });

    registerPrimitive(Long.class, long.class, new StringConverter() {
      @Override
      public Object convert(String data) {
        return Long.valueOf(data);
      }
    });

    registerPrimitive(Integer.class, int.class, new StringConverter() {
      @Override
      public Object convert(String data) {
        return Integer.valueOf(data);
      }
    });

    registerPrimitive(Short.class, short.class, new StringConverter() {
      @Override
      public Object convert(String data) {
        return Short.valueOf(data);
      }
    });

    registerPrimitive(Byte.class, byte.class, new StringConverter() {
      @Override
      public Object convert(String data) {
        return Byte.valueOf(data);
      }
    });

    registerPrimitive(Double.class, double.class, new StringConverter() {
      @Override
      public Object convert(String data) {
        return Double.valueOf(data);
      }
    });

    registerPrimitive(Float.class, float.class, new StringConverter() {
      @Override
      public Object convert(String data) {
        return Float.valueOf(data);
      }
    });

  }

  /**
   * Lookup is by exact class; char and Character, among others, are not registered.
   */
  public static boolean isSupported(Class<?> type) {
    return converters.containsKey(type);
  }

  /**
   * The type must be registered; for an unregistered type, get returns null and the call fails
   * with NullPointerException. For example, convert("42", int.class) yields Integer 42, and
   * convert("yes", boolean.class) yields false.
   */
  public static Object convert(String data, Class<?> type) {
    return converters.get(type).convert(data);
  }

  interface StringConverter {
    Object convert(String data);
  }

}
