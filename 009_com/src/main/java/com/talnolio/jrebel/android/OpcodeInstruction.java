/*
 * Records a zero-operand instruction; opcode is package-visible and read by the constructor
 * rewriter to detect ACONST_NULL.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

public final class OpcodeInstruction implements Instruction {
  int opcode;

  public OpcodeInstruction(int opcode) {
    this.opcode = opcode;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitInsn(opcode);
  }
}
