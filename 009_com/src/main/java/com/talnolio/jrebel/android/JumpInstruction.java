/*
 * Records a jump opcode with its target label; replay emits that same Label object, which the
 * matching LabelInstruction must also hold.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

public final class JumpInstruction implements Instruction {
  private int opcode;
  private Label label;

  public JumpInstruction(int opcode, Label label) {
    this.opcode = opcode;
    this.label = label;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitJumpInsn(opcode, label);
  }
}
