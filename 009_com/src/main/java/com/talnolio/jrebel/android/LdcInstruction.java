/*
 * Records a constant load; the constant object is kept and replayed unchanged via visitLdcInsn.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

public final class LdcInstruction implements Instruction {
  private Object cst;

  public LdcInstruction(Object cst) {
    this.cst = cst;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitLdcInsn(cst);
  }
}
