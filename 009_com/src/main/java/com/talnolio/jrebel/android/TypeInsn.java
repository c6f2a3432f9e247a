/*
 * Records a type instruction's opcode and internal type name so that replay can issue the same
 * visitTypeInsn call on another MethodVisitor.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

/**
 * Instruction class for {@link MethodVisitor#visitTypeInsn(int, java.lang.String)}.
 */
public final class TypeInsn implements Instruction {
  private int opcode;

  private String type;

  public TypeInsn(int opcode, String type) {
    this.opcode = opcode;
    this.type = type;
  }

  @Override
  public void replay(MethodVisitor visitor) {
    visitor.visitTypeInsn(opcode, type);
  }
}
