package com.talnolio.jrebel.android;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

public final class TableSwitchInstruction implements Instruction {
  private final int min;
  private final int max;
  private final Label dflt;
  private final Label[] labels;

  public TableSwitchInstruction(int min, int max, Label dflt, Label[] labels) {
    this.min = min;
    this.max = max;
    this.dflt = dflt;
    this.labels = labels;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitTableSwitchInsn(min, max, dflt, labels);
  }
}
