package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

public final class MethodCallInstruction implements Instruction {
  private final int opcode;
  private final String owner;
  private final String name;
  private final String desc;
  private final boolean itf;

  public MethodCallInstruction(int opcode, String owner, String name, String desc, boolean itf) {
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.desc = desc;
    this.itf = itf;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitMethodInsn(opcode, owner, name, desc, itf);
  }
}
