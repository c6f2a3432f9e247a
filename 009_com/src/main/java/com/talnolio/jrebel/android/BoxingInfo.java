package com.talnolio.jrebel.android;

import org.apache.commons.lang3.ClassUtils;

/**
 * The primitive types by their one-letter descriptors, with their wrapper classes.
 */
public enum BoxingInfo {

  Z(boolean.class, Boolean.class),
  C(char.class, Character.class),
  B(byte.class, Byte.class),
  S(short.class, Short.class),
  I(int.class, Integer.class),
  F(float.class, Float.class),
  J(long.class, Long.class),
  D(double.class, Double.class),
  V(void.class, Void.class);

  public final Class<?> primitiveClass;
  /** the primitive's name, "int" */
  public final String className;
  /** the wrapper's internal name, "java/lang/Integer" */
  public final String wrapperName;
  /** the descriptor of the wrapper's valueOf, "(I)Ljava/lang/Integer;" */
  public final String valueOfDescriptor;

  BoxingInfo(Class<?> primitiveClass, Class<?> wrapperClass) {
    this.primitiveClass = primitiveClass;
    this.className = primitiveClass.getName();
    this.wrapperName = wrapperClass.getName().replace('.', '/');
    this.valueOfDescriptor = "(" + name() + ")L" + wrapperName + ";";
  }

  /** "int" gives "I"; any other name is given back as it is. */
  public static String getOneLetterTypeDesc(String className) {
    for (BoxingInfo info : values()) {
      if (info.className.equals(className)) {
        return info.name();
      }
    }
    return className;
  }

  public static boolean isPrimitive(String className) {
    return !getOneLetterTypeDesc(className).equals(className);
  }

  /** Whether a value can be passed where the primitive type is expected (unboxing and widening). */
  public static boolean isPrimitiveConvertible(Class<?> type, Object value) {
    return type.isPrimitive() && value != null && ClassUtils.isAssignable(value.getClass(), type, true);
  }
}
