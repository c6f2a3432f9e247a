/*
 * Records one local-variable increment so it can later be replayed as visitIincInsn on any method
 * visitor.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

public final class IincInstruction implements Instruction {
  private int var;
  private int increment;

  public IincInstruction(int var, int increment) {
    this.var = var;
    this.increment = increment;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitIincInsn(var, increment);
  }
}
