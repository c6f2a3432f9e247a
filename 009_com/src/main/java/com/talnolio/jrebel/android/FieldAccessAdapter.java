/*
 * Rewrites field reads and writes in method bytecode into lookups on a per-class fields store,
 * keyed by the field name joined with its descriptor. Static access first pushes the store by
 * reading the `__JR_STATIC_FIELDS__` field when it is available, or else by calling the static
 * method of that name. Instance access calls the method named by `Conventions.fieldsMethodName` on
 * the owner object. Each emit method arranges the stack as store, key and, for writes, value, then
 * hands off to `BytecodeHelper`. Subclasses supply the visiting logic and call these protected
 * helpers.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

public abstract class FieldAccessAdapter extends MethodAdapter implements Constants, Opcodes {

  protected final String methodDesc;

  protected final String methodName;

  protected final RuntimeOptions context;

  protected final String ownerName;

  protected final GeneratorAdapter gen;

  protected final ClassLookup fieldResolver;

  protected final ClassDescriptor classNode;
  protected final ClassInfo classData;

  public FieldAccessAdapter(
      MethodVisitor cv, RuntimeOptions context, String ownerName,
      final ClassContext classContext,
      final ClassInfo classData,
      final int originalAccess,
      final String methodName, String methodDesc, String methodSignature) {
    super(cv);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    // The generator wraps the same visitor the adapter forwards to, so its typed `push` and `swap`
    // calls land in the same output stream as the pass-through instructions.
    gen = new GeneratorAdapter(cv, originalAccess, methodName, methodDesc);
    this.ownerName = ownerName;
    classNode = classContext.loader.findClassId(ownerName);
    this.classData = classData;
    this.context = context;
    this.fieldResolver = new ClassLookup(classContext, context, ownerName);
  }

  /**
   * With `fieldsAvailable` true the store is read from a static field; otherwise the same-named
   * static method is called, and either way the store ends on top of the stack.
   */
  private void emitFieldsAccess(String className, boolean fieldsAvailable) {
    if (fieldsAvailable) {
      gen.visitFieldInsn(GETSTATIC, className, "__JR_STATIC_FIELDS__", FIELDS_DESC);
    } else {
      gen.visitMethodInsn(INVOKESTATIC, className, "__JR_STATIC_FIELDS__", STATIC_FIELDS_METHOD_DESC, false);
    }
  }

  // get static field value and push its value to stack
  protected final void emitStaticFieldGet(String className, String fieldName, String fieldDesc, boolean fieldsAvailable) {
    this.emitFieldsAccess(className, fieldsAvailable);
    // A field `count` of type `long` gets the key `countJ`, so same-named fields with different
    // types map to separate entries.
    final String xname = fieldName + fieldDesc;
    gen.push(xname);
    BytecodeHelper.emitFieldGet(gen, fieldDesc);
  }

  // pop newfieldValue object from stack and set static field's value
  protected final void emitStaticFieldPut(String className, String fieldName, String fieldDesc, boolean fieldsAvailable) {
    this.emitFieldsAccess(className, fieldsAvailable);
    // The stack goes from [value] to [value, store] to [store, value]. The typed swap keeps `long`
    // and `double` values, which take two slots, intact.
    gen.swap(Type.getType(fieldDesc), Type.getType(FIELDS_DESC));
    final String xname = fieldName + fieldDesc;
    gen.push(xname);
    // After the key is pushed, this swap turns [store, value, key] into [store, key, value], the
    // order the setter is given.
    gen.swap(Type.getType(fieldDesc), Type.getType(String.class));
    BytecodeHelper.emitFieldSet(gen, fieldDesc);
  }

  // takes the field owner instance from the stack,
  // retrieves its fields store
  // and reads the value stored under name + descriptor
  protected final void emitInstanceFieldGet(String className, String fieldName, String fieldDesc) {
    gen.visitMethodInsn(INVOKEVIRTUAL, className, Conventions.fieldsMethodName(className), FIELDS_METHOD_DESC, false);

    final String xname = fieldName + fieldDesc;
    gen.push(xname);

    BytecodeHelper.emitFieldGet(gen, fieldDesc);
  }

  // from stack pop newValue and ourObject
  // retrieve from ourObject its fields store
  // and write newValue under name + descriptor
  protected final void emitInstanceFieldPut(String className, String fieldName, String fieldDesc) {
    // The stack turns from [object, value] into [value, object], so the store call can consume the
    // object while the value stays underneath.
    gen.swap(Type.getObjectType(ownerName), Type.getType(fieldDesc));
    gen.visitMethodInsn(INVOKEVIRTUAL, className, Conventions.fieldsMethodName(className), FIELDS_METHOD_DESC, false);
    gen.swap(Type.getType(fieldDesc), Type.getType(FIELDS_DESC));
    final String xname = fieldName + fieldDesc;
    gen.push(xname);
    gen.swap(Type.getType(fieldDesc), Type.getType(String.class));
    BytecodeHelper.emitFieldSet(gen, fieldDesc);
  }

}
