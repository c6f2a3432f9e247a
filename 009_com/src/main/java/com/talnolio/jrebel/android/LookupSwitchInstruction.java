/*
 * Records a lookup switch; the keys and labels arrays are kept by reference, not copied, so later
 * changes to them show up in replay.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

public final class LookupSwitchInstruction implements Instruction {
  private Label dflt;
  private int[] keys;
  private Label[] labels;

  public LookupSwitchInstruction(Label dflt, int[] keys, Label[] labels) {
    this.dflt = dflt;
    this.keys = keys;
    this.labels = labels;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitLookupSwitchInsn(dflt, keys, labels);
  }
}
