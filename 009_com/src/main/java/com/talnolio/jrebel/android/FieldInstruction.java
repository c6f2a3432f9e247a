package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

public final class FieldInstruction implements Instruction {
  private final int opcode;
  private final String owner;
  private final String name;
  private final String desc;

  public FieldInstruction(int opcode, String owner, String name, String desc) {
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.desc = desc;
  }

  public final void replay(MethodVisitor visitor) {
    visitor.visitFieldInsn(opcode, owner, name, desc);
  }
}
