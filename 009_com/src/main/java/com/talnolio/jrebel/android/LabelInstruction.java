/*
 * Marks a label position in a recorded sequence; replay places that same Label object in the
 * target visitor.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

public final class LabelInstruction implements Instruction {
  private Label label;

  public LabelInstruction(Label label) {
    this.label = label;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitLabel(label);
  }
}
