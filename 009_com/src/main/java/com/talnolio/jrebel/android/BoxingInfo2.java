/*
 * Maps each JVM primitive descriptor character, plus V for void, to its primitive class, its
 * wrapper class, the wrapper's internal name and the descriptor of a static boxing method such as
 * "(I)Ljava/lang/Integer;". Callers find an entry either from a class, primitive or wrapper alike,
 * or from a single descriptor character.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public enum BoxingInfo2 {

  B("B", "(B)Ljava/lang/Byte;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "byteValue", "()B", byte.class, Byte.class, (byte) 0, true),
  C("C", "(C)Ljava/lang/Character;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "charValue", "()C", char.class, Character.class, (char) 0, false),
  D("D", "(D)Ljava/lang/Double;", Opcodes.DLOAD, 2, Opcodes.DRETURN, "doubleValue", "()D", double.class, Double.class, (double) 0, true),
  F("F", "(F)Ljava/lang/Float;", Opcodes.FLOAD, 1, Opcodes.FRETURN, "floatValue", "()F", float.class, Float.class, (float) 0, true),
  I("I", "(I)Ljava/lang/Integer;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "intValue", "()I", int.class, Integer.class, (int) 0, true),
  J("J", "(J)Ljava/lang/Long;", Opcodes.LLOAD, 2, Opcodes.LRETURN, "longValue", "()J", long.class, Long.class, (long) 0, true),
  S("S", "(S)Ljava/lang/Short;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "shortValue", "()S", short.class, Short.class, (short) 0, true),
  Z("Z", "(Z)Ljava/lang/Boolean;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "booleanValue", "()Z", boolean.class, Boolean.class, false, false),
  /**
   * V carries an empty boxing descriptor and a null default, so it cannot be used to emit a boxing
   * call the way the other entries can.
   */
  V("V", "", Opcodes.ALOAD, 0, Opcodes.RETURN, "", "", void.class, Void.class, null, false);

  private Class<?> primitiveType;
  private Class<?> wrapperType;

  public final String internalName;

  public final String boxingDescriptor;

  BoxingInfo2(
    final String descriptor,
    final String boxingDescriptor,
    final int loadOpcode,
    final int size,
    final int returnOpcode,
    final String unboxMethodName,
    final String unboxMethodDescriptor,
    final Class<?> primitiveType,
    final Class<?> wrapperType,
    final Object defaultValue,
    final boolean isNumeric) {
    // Derived from the wrapper class, so Integer.class gives "java/lang/Integer".
    this.internalName = Type.getInternalName(wrapperType);
    this.boxingDescriptor = boxingDescriptor;
    this.primitiveType = primitiveType;
    this.wrapperType = wrapperType;
  }

  /**
   * Scans the entries in declaration order and returns the first whose primitive or wrapper class
   * is the same object as the argument. So int.class and Integer.class both give I, void.class
   * gives V, and any other class, such as String.class, gives null.
   */
  public static BoxingInfo2 valueOf(Class<?> clazz) {
    for (BoxingInfo2 bi : values()) {
      if (bi.wrapperType == clazz || bi.primitiveType == clazz) {
        return bi;
      }
    }
    return null;
  }

  /**
   * Relies on each constant being named after its descriptor character, so 'J' becomes "J" and
   * resolves to J through the enum's built-in name lookup.
   */
  public static BoxingInfo2 valueOf(char c) {
    // throws IllegalArgumentException for an unknown descriptor character
    return valueOf(Character.toString(c));
  }
}
