package com.talnolio.jrebel.android;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

public final class TryCatchInstruction implements Instruction {
  private final Label start;
  private final Label end;
  private final Label handler;
  private final String type;

  public TryCatchInstruction(Label start, Label end, Label handler, String type) {
    this.start = start;
    this.end = end;
    this.handler = handler;
    this.type = type;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitTryCatchBlock(start, end, handler, type);
  }
}
