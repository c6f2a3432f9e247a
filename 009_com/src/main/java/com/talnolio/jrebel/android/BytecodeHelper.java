/*
 * Shared helpers for bytecode rewriting: adjusting access bit masks and emitting instruction
 * sequences. Fields live in a JrFields object and are read or written through typed get/set calls.
 * Method calls go through selector methods that take an int index and an Object[] of arguments.
 * The selector helpers rely on boxArgumentsToArray having left the array on the stack, and pass
 * the Object result to convertReturnValue. unboxArgumentsFromArray does the reverse on the
 * receiving side. emitUnboxOrCast is shared by both paths to turn an Object back into a declared
 * type.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;
import com.talnolio.jrebel.android.runtime.reload.runtime.JrFields;
import com.talnolio.jrebel.android.runtime.reload.runtime.RebelRuntime;
import com.talnolio.jrebel.android.runtime.reload.runtime.config.RebelInternalConfiguration;

import java.lang.reflect.Modifier;

import org.apache.commons.lang3.SystemUtils;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common routines used in bytecode transformation.
 * 
 */
public abstract class BytecodeHelper implements Constants, Opcodes {

  private static final Logger logger = LoggerFactory.getLogger(BytecodeHelper.class);

  private static final boolean AT_MOST_JAVA7 =
      SystemUtils.IS_JAVA_1_4 || SystemUtils.IS_JAVA_1_5 || SystemUtils.IS_JAVA_1_6
          || SystemUtils.IS_JAVA_1_7;
  
  /**
   * Boxed types used as checkcast targets. Byte, short, int, float, long and double all unbox
   * through Number, so any Number subclass is accepted for those sorts.
   */
  private static final Type booleanType =  Type.getObjectType("java/lang/Boolean");
  private static final Type characterType =  Type.getObjectType("java/lang/Character");
  private static final Type numberType = Type.getObjectType("java/lang/Number");

  /**
   * Descriptors of the unboxing methods that emitUnboxOrCast calls on the cast value.
   */
  private static final Method byteValueMethod = Method.getMethod("byte byteValue()");
  private static final Method shortValueMethod = Method.getMethod("short shortValue()");
  private static final Method booleanValueMethod = Method.getMethod("boolean booleanValue()");
  private static final Method charValueMethod = Method.getMethod("char charValue()");
  private static final Method intValueMethod = Method.getMethod("int intValue()");
  private static final Method floatValueMethod = Method.getMethod("float floatValue()");
  private static final Method longValueMethod = Method.getMethod("long longValue()");
  private static final Method doubleValueMethod = Method.getMethod("double doubleValue()");

  /**
   * Says if class version is 1.8 or higher.
   * 
   * @param version bytecode version number
   * @return true when 1.8 or higher
   */
  public static boolean isJava8ClassVersion(int version) {
    final int jdk8version = 52;
    // The low 16 bits hold the major version, so minor bits above them are ignored. For example 52
    // gives true and 51 gives false.
    final int actualVersion = version & 65535;
    return actualVersion >= jdk8version;
  }

  /**
   * Converts access rights to public access rights, that
   * is, private, protected or package private becomes public.
   * 
   * @param access access bit mask to convert
   * @return converted access bit mask
   */
  public static int toPublicAccess(final int access) {
    // XOR runs only when the bit is set, so it clears the bit and never sets it. Other bits are
    // kept. For example ACC_PRIVATE|ACC_STATIC (0x000A) becomes 0x0008|ACC_PUBLIC = 0x0009.
    int result = access;
    if ((result & ACC_PRIVATE) != 0) {
      result ^= ACC_PRIVATE;
    }

    if ((result & ACC_PROTECTED) != 0) {
      result ^= ACC_PROTECTED;
    }

    result |= ACC_PUBLIC;
    return result;
  }

  /**
   * Strips final access modifier.
   * 
   * @param access access bit mask to convert
   * @return converted access bit mask
   */
  public static int clearFinal(final int access) {
    // Clears the bit only when present, so a mask without ACC_FINAL comes back unchanged.
    int result = access;
    if ((result & ACC_FINAL) != 0) {
      result ^= ACC_FINAL;
    }
    return result;
  }

  /**
   * Strips abstract access modifier.
   * 
   * @param access access bit mask to convert
   * @return converted access bit mask
   */
  public static int clearAbstract(final int access) {
    // Same clear-if-set pattern as clearFinal, applied to ACC_ABSTRACT.
    int result = access;
    if ((result & ACC_ABSTRACT) != 0) {
      result ^= ACC_ABSTRACT;
    }
    return result;
  }

  /**
   * Adjusts several modifiers in the following way:
   * 
   * <ol>
   * <li> ACC_SYNCHRONIZED, ACC_ABSTRACT, ACC_NATIVE and ACC_FINAL are stripped </li>
   * <li> ACC_PROTECTED becomes ACC_PUBLIC </li>
   * <li> ACC_SYNTHETIC is added if synthetic is true </li>
   * </ol>
   * 
   * @param access access bit mask to convert
   * @param synthetic boolean value to set ACC_SYNTHETIC modifier
   * @return converted access bit mask
   */
  public static int adjustAccessFlags(int access, final boolean synthetic) {
    // Private and package-private access are left as they are; only protected is widened. For
    // example ACC_PROTECTED|ACC_FINAL|ACC_SYNCHRONIZED (0x0034) with synthetic true yields
    // ACC_PUBLIC|ACC_SYNTHETIC (0x1001).
    int result = access;

    if ((result & ACC_SYNCHRONIZED) != 0) {
      result ^= ACC_SYNCHRONIZED;
    }

    if ((result & ACC_ABSTRACT) != 0) {
      result ^= ACC_ABSTRACT;
    }

    if ((result & ACC_NATIVE) != 0) {
      result ^= ACC_NATIVE;
    }

    if ((result & ACC_FINAL) != 0) {
      result ^= ACC_FINAL;
    }

    // convert protected to public
    if ((result & ACC_PROTECTED) != 0) {
      result ^= ACC_PROTECTED;
      result |= ACC_PUBLIC;
    }

    if (synthetic) {
      result |= ACC_SYNTHETIC;
    }

    return result;
  }

  /**
   * Checks if access rights are package private. Private,
   * protected or public are not.
   * 
   * @param access access bit mask to check
   * @return true if is package private
   */
  public static boolean isPackagePrivate(int access) {
    // The java.lang.reflect.Modifier bits for public, private and protected match the class file
    // access flags, so an ASM mask can be tested directly.
    return !Modifier.isPrivate(access)
        && !Modifier.isProtected(access)
        && !Modifier.isPublic(access);
  }

  /**
   * Requires local 0 to be this, so it only works in instance code. The stack holds this, the new
   * JrFields and a copy; the constructor consumes the copy and PUTFIELD stores the rest, leaving
   * the stack as it was.
   */
  public static void emitFieldsInit(MethodVisitor mw, String className) {
    mw.visitVarInsn(ALOAD, 0);
    mw.visitTypeInsn(NEW, Type.getInternalName(JrFields.class));
    mw.visitInsn(DUP);
    mw.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(JrFields.class), "<init>", "()V", false);
    mw.visitFieldInsn(PUTFIELD, className, "__JR_FIELDS__", FIELDS_DESC);
  }

  /**
   * Expects a JrFields reference and the field name String on the stack and replaces them with the
   * field value. Primitive sorts call the matching typed getter. Arrays and objects come back as
   * Object, so they are cast to the descriptor's type. Any other sort emits nothing.
   */
  public static void emitFieldGet(GeneratorAdapter mw, String desc) {
    Type t = Type.getType(desc);
    switch (t.getSort()) {
      case Type.BOOLEAN: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("boolean getBoolean(String)"));
        break;
      }
      case Type.BYTE: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("byte getByte(String)"));
        break;
      }
      case Type.CHAR: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("char getChar(String)"));
        break;
      }
      case Type.SHORT: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("short getShort(String)"));
        break;
      }
      case Type.INT: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("int getInt(String)"));
        break;
      }
      case Type.FLOAT: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("float getFloat(String)"));
        break;
      }
      case Type.LONG: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("long getLong(String)"));
        break;
      }
      case Type.DOUBLE: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("double getDouble(String)"));
        break;
      }
      case Type.ARRAY:
      case Type.OBJECT: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("Object get(String)"));
        mw.checkCast(Type.getType(desc));
        break;
      }
    }
  }

  /**
   * Expects JrFields, the name and the value on the stack. Reference values go to set(String,
   * Object) without a cast, because any object fits that parameter.
   */
  public static void emitFieldSet(GeneratorAdapter mw, String desc) {
    Type t = Type.getType(desc);
    switch (t.getSort()) {
      case Type.BOOLEAN: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void setBoolean(String, boolean)"));
        break;
      }
      case Type.BYTE: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void setByte(String, byte)"));
        break;
      }
      case Type.CHAR: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void setChar(String, char)"));
        break;
      }
      case Type.SHORT: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void setShort(String, short)"));
        break;
      }
      case Type.INT: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void setInt(String, int)"));
        break;
      }
      case Type.FLOAT: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void setFloat(String, float)"));
        break;
      }
      case Type.LONG: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void setLong(String, long)"));
        break;
      }
      case Type.DOUBLE: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void setDouble(String, double)"));
        break;
      }
      case Type.ARRAY:
      case Type.OBJECT: {
        mw.invokeVirtual(Type.getType(JrFields.class), Method.getMethod("void set(String, Object)"));
        break;
      }
    }
  }

  public static void emitRuntimeLoad(MethodVisitor mw, ClassContext context) {
    // Pushes the static REBEL_RUNTIME field of the context's locator class.
    mw.visitFieldInsn(GETSTATIC, context.getLocatorClassName(), "REBEL_RUNTIME", Type.getDescriptor(RebelRuntime.class));
  }

  public static void convertReturnValue(GeneratorAdapter mw, String desc) {
    // Selectors return Object. The cast is skipped only when unverifiable code is allowed and the
    // return type is a class type; array returns still get checkcast because their sort is ARRAY.
    if (!RebelInternalConfiguration.isUnverifiableCodeAllowed() || Type.getReturnType(desc).getSort() != Type.OBJECT) {
      emitUnboxOrCast(mw, Type.getReturnType(desc));
    }
    // For void, emitUnboxOrCast emits nothing, so the unused Object result is popped here.
    if (Type.getReturnType(desc).getSort() == Type.VOID) {
      mw.pop();
    }
  }

  /**
   * Expects the receiver and the Object[] of arguments on the stack. The method's selector index
   * is pushed and swapped below the array so the call sees receiver, index, array. The result is
   * converted to the descriptor's return type.
   */
  public static void emitInterfaceSelectorCall(GeneratorAdapter mw, String cls, String name, String desc,
                                               ReloadContext context) {
    SelectorTable table = context.selectorTable();
    OwnerResolver resolver = context.ownerResolver();
    int index = table.indexOf(name, desc, resolver);
    mw.push(index);
    mw.swap();
    // Uses INVOKEINTERFACE with the interface flag set, because the owner is an interface.
    mw.visitMethodInsn(INVOKEINTERFACE, cls, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", true);
    BytecodeHelper.convertReturnValue(mw, desc);
  }

  /**
   * Same stack contract as the interface variant, but dispatched virtually on a class.
   */
  public static void emitVirtualSelectorCall(GeneratorAdapter mw, String cls, String name, String desc,
                                             ReloadContext context) {
    SelectorTable table = context.selectorTable();
    OwnerResolver resolver = context.ownerResolver();
    int index = table.indexOf(name, desc, resolver);
    mw.push(index);
    mw.swap();
    mw.visitMethodInsn(INVOKEVIRTUAL, cls, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    BytecodeHelper.convertReturnValue(mw, desc);
  }

  public static void emitPrivateSelectorCall(GeneratorAdapter mw, String cls, String name, String desc,
                                             ReloadContext context) {
    SelectorTable table = context.selectorTable();
    OwnerResolver resolver = context.ownerResolver();
    int index = table.indexOf(name, desc, resolver);
    mw.push(index);
    mw.swap();
    // INVOKESPECIAL calls the class's own private selector, whose name comes from Conventions, so
    // subclasses cannot override the dispatch.
    mw.visitMethodInsn(INVOKESPECIAL, cls, Conventions.privateSelectorName(cls), "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    BytecodeHelper.convertReturnValue(mw, desc);
  }
  
  public static void emitInternalSelectorCall(GeneratorAdapter mw, String cls, String name, String desc,
                                              ReloadContext context) {
    SelectorTable table = context.selectorTable();
    OwnerResolver resolver = context.ownerResolver();
    int index = table.indexOf(name, desc, resolver);
    mw.push(index);
    mw.swap();
    // The selector name is suffixed with an identifier derived from the class name, giving each
    // class its own internal selector.
    mw.visitMethodInsn(INVOKEVIRTUAL, cls, "__jr_internal_selector__$" + NameUtil.toIdentifier(cls), "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    BytecodeHelper.convertReturnValue(mw, desc);
  }
  
  public static void emitPackageSelectorCall(GeneratorAdapter mw, String cls, String name, String desc,
                                             ReloadContext context) {
    SelectorTable table = context.selectorTable();
    OwnerResolver resolver = context.ownerResolver();
    int index = table.indexOf(name, desc, resolver);
    mw.push(index);
    mw.swap();
    // The name carries a package-derived suffix, so each package gets its own selector.
    mw.visitMethodInsn(INVOKEVIRTUAL, cls, "__jr_package_selector__" + NameUtil.packageSuffix(cls), "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    BytecodeHelper.convertReturnValue(mw, desc);
  }

  /**
   * No receiver: the stack holds only the argument array, and the index is swapped beneath it.
   */
  public static void emitStaticSelectorCall(GeneratorAdapter mw, String cls, String name, String desc,
                                            ReloadContext context) {
    SelectorTable table = context.selectorTable();
    OwnerResolver resolver = context.ownerResolver();
    int index = table.indexOf(name, desc, resolver);
    mw.push(index);
    mw.swap();
    mw.visitMethodInsn(INVOKESTATIC, cls, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    BytecodeHelper.convertReturnValue(mw, desc);
  }

  public static void emitSuperSelectorCall(GeneratorAdapter mw, String cls, String name, String desc,
                                           ReloadContext context) {
    SelectorTable table = context.selectorTable();
    OwnerResolver resolver = context.ownerResolver();
    int index = table.indexOf(name, desc, resolver);
    mw.push(index);
    mw.swap();
    // Calls the super selector named by Conventions for this class.
    mw.visitMethodInsn(INVOKEVIRTUAL, cls, Conventions.superSelectorName(cls), "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
    BytecodeHelper.convertReturnValue(mw, desc);
  }

  /**
   * Expects the arguments on the stack in declaration order and replaces them with an Object[].
   * Elements are filled from last to first, because the last argument is on top. With no arguments
   * it pushes null, not an empty array.
   */
  public static void boxArgumentsToArray(GeneratorAdapter mw, String desc) {
    Type[] individualDesc = Type.getArgumentTypes(desc);
    int len = individualDesc.length;
    if (len == 0) {
      mw.push((Type)null);
    } else {
      mw.push(len);
      mw.newArray(Type.getType(Object.class));
      for (int i = 0; i < len; i++) {
        // A one-word value v under array a becomes a, a, v (dupX1, swap). A two-word value w
        // becomes a, a, w: two dupX2 calls put two copies of a beneath it, and pop drops the
        // leftover one.
        if (individualDesc[len - i - 1].getSize() == 1) {
          mw.dupX1();
          mw.swap();
        } else {
          mw.dupX2();
          mw.dupX2();
          mw.pop();
        }
        // The index is pushed and moved beneath the value (swap, or dupX2 plus pop for two-word
        // values), giving a, a, index, value. Boxing and arrayStore then leave just a.
        mw.push(len - i - 1);
        if (individualDesc[len - i - 1].getSize() == 1) {
          mw.swap();
        } else {
          mw.dupX2();
          mw.pop();
        }
        mw.box(individualDesc[len - i - 1]);
        mw.arrayStore(Type.getType(Object.class));
      }
    }
  }

  /**
   * Expects an Object[] on top and leaves the unboxed arguments in declaration order. Each element
   * is loaded from a copy of the array and converted, then moved beneath the array.
   */
  public static void unboxArgumentsFromArray(GeneratorAdapter mw, String desc) {
    Type[] individualDesc = Type.getArgumentTypes(desc);
    int len = individualDesc.length;
    if (len == 0) {
      // nothing
    } else {
      for (int i = 0; i < len; i++) {
        mw.dup();
        mw.push(i);
        mw.arrayLoad(Type.getType(Object.class));
        emitUnboxOrCast(mw, individualDesc[i]);
        // For one word, swap gives value, array. For two words, dup2X1 and pop2 do the same.
        if (individualDesc[i].getSize() == 1) {
          mw.swap();
        } else {
          mw.dup2X1();
          mw.pop2();
        }
      }
    }
    // Drops the array, or the null that boxArgumentsToArray pushes for no arguments; in that case
    // nothing dereferences it.
    mw.pop();
  }

  /**
   * Converts the Object on top of the stack to type t. Void emits nothing. Reference and array
   * types get a plain checkcast. Primitives are cast to their box type and then unboxed. Boolean
   * and char need their own boxes because Boolean and Character do not extend Number.
   */
  public static void emitUnboxOrCast(GeneratorAdapter mw, Type t) {
    Type boxedType = numberType;
    Method unboxerMethod = null;
    switch (t.getSort()) {
      case Type.VOID: {
        // nothing
        return;
      }
      case Type.BOOLEAN: {
        boxedType = booleanType;
        unboxerMethod = booleanValueMethod;
        break;
      }
      case Type.CHAR: {
        boxedType = characterType;
        unboxerMethod = charValueMethod;
        break;
      }
      case Type.BYTE: {
        unboxerMethod = byteValueMethod;
        break;
      }
      case Type.SHORT: {
        unboxerMethod = shortValueMethod;
        break;
      }
      case Type.INT: {
        unboxerMethod = intValueMethod;
        break;
      }
      case Type.FLOAT: {
        unboxerMethod = floatValueMethod;
        break;
      }
      case Type.LONG: {
        unboxerMethod = longValueMethod;
        break;
      }
      case Type.DOUBLE: {
        unboxerMethod = doubleValueMethod;
        break;
      }
    }
    if (unboxerMethod == null) {
      // was reference
      mw.checkCast(t);
    } else {
      mw.checkCast(boxedType);
      mw.invokeVirtual(boxedType, unboxerMethod);
    }
  }
}
