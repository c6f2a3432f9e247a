/*
 * Appends each instruction's opcode and selected operands to the builder shared with
 * ClassSignatureVisitor, then forwards the instruction unchanged. Type names, descriptors and
 * constants go through the "$digits" normalization. Branch targets, switch labels and bootstrap
 * handles are left out, so only the instruction shape and the names it touches reach the hash.
 */
package com.talnolio.jrebel.android;

import java.util.UUID;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class MethodSignatureVisitor extends MethodAdapter {

  private StringBuilder _signature;
  
  MethodSignatureVisitor(MethodVisitor mv, StringBuilder sb) {
    super(mv);
    this._signature = sb;
  }

  @Override
  public final void visitFieldInsn(int opcode, String type, String name, String desc) {
    // The owner and descriptor are normalized, but the field name is appended as it is.
    this._signature.append(opcode).append(HashUtil.stripNumericSuffixes(type)).append(name).append(HashUtil.stripNumericSuffixes(desc));
    super.visitFieldInsn(opcode, type, name, desc);
  }

  @Override
  public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Calls to methods whose name starts with access$ contribute a fresh random UUID in place of
    // the name, so a method with such a call never produces the same text twice.
    String sigName = name.startsWith("access$") ? UUID.randomUUID().toString() : name;
    this._signature.append(opcode).append(HashUtil.stripNumericSuffixes(owner)).append(sigName).append(HashUtil.stripNumericSuffixes(desc));
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override public final void visitIincInsn(int var, int increment) {
    this._signature.append(Opcodes.IINC).append(var).append(increment);
    super.visitIincInsn(var, increment);
  }

  @Override public final void visitInsn(int opcode) {
    this._signature.append(opcode);
    super.visitInsn(opcode);
  }

  @Override public final void visitIntInsn(int opcode, int operand) {
    this._signature.append(opcode).append(operand);
    super.visitIntInsn(opcode, operand);
  }

  @Override public final void visitJumpInsn(int opcode, Label label) {
    this._signature.append(opcode);
    super.visitJumpInsn(opcode, label);
  }

  @Override public final void visitLdcInsn(Object value) {
    // Constants are added via String.valueOf, so a class constant "La/B$2;" contributes "La/B#X;".
    this._signature.append(Opcodes.LDC).append(HashUtil.stripNumericSuffixes(String.valueOf(value)));
    super.visitLdcInsn(value);
  }

  @Override public final void visitLookupSwitchInsn(Label def, int[] keys, Label[] labels) {
    this._signature.append(Opcodes.LOOKUPSWITCH);
    // Only the keys are hashed here, and only the bounds for a table switch, so moving cases
    // between labels leaves the text unchanged.
    for (int key : keys) {
      this._signature.append(key);      
    }
    super.visitLookupSwitchInsn(def, keys, labels);
  }

  @Override public final void visitMultiANewArrayInsn(String desc, int dims) {
    this._signature.append(Opcodes.MULTIANEWARRAY).append(HashUtil.stripNumericSuffixes(desc)).append(dims);
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override public final void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    this._signature.append(Opcodes.TABLESWITCH).append(min).append(max);
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override public final void visitTypeInsn(int opcode, String type) {
    this._signature.append(opcode).append(HashUtil.stripNumericSuffixes(type));
    super.visitTypeInsn(opcode, type);
  }

  @Override public final void visitVarInsn(int opcode, int var) {
    this._signature.append(opcode).append(var);
    super.visitVarInsn(opcode, var);
  }

  @Override public final void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) { 
    this._signature.append(Opcodes.INVOKEDYNAMIC).append(HashUtil.stripNumericSuffixes(name)).append(HashUtil.stripNumericSuffixes(desc));

    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
  }
}
