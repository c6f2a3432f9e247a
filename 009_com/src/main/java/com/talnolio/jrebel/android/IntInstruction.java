/*
 * Records an opcode with a single int operand, such as BIPUSH or SIPUSH, for replay through
 * visitIntInsn.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

public final class IntInstruction implements Instruction {
  private int opcode;
  private int operand;

  public IntInstruction(int opcode, int operand) {
    this.opcode = opcode;
    this.operand = operand;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitIntInsn(opcode, operand);
  }
}
