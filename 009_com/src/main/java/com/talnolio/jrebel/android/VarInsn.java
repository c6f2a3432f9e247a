/*
 * Records a local variable instruction's opcode and slot index so that replay can issue the same
 * visitVarInsn call on another MethodVisitor.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

/**
 * Instruction class for {@link MethodVisitor#visitVarInsn(int, int)}.
 */
public final class VarInsn implements Instruction {
  private int opcode;

  private int variable;

  public VarInsn(int opcode, int variable) {
    this.opcode = opcode;
    this.variable = variable;
  }

  @Override
  public void replay(MethodVisitor visitor) {
    visitor.visitVarInsn(opcode, variable);
  }
}
