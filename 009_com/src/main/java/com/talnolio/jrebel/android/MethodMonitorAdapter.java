package com.talnolio.jrebel.android;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Holds a monitor over a method body: enters it when the code starts, exits it before each return and, through a
 * handler over the whole body, when an exception leaves the method.
 */
public abstract class MethodMonitorAdapter extends MethodVisitor implements Opcodes {

  private final Label start = new Label();
  private final Label end = new Label();

  protected MethodMonitorAdapter(MethodVisitor mv) {
    super(ASM5, mv);
  }

  protected abstract void emitMonitorEnter();

  protected abstract void emitMonitorExit();

  @Override
  public void visitCode() {
    super.visitCode();
    emitMonitorEnter();
    mv.visitLabel(start);
  }

  @Override
  public void visitInsn(int opcode) {
    if (opcode >= IRETURN && opcode <= RETURN) {
      emitMonitorExit();
    }
    super.visitInsn(opcode);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    Label handler = new Label();
    mv.visitLabel(end);
    mv.visitLabel(handler);
    emitMonitorExit();
    mv.visitInsn(ATHROW);
    mv.visitTryCatchBlock(start, end, handler, null);
    super.visitMaxs(maxStack, maxLocals);
  }
}
