/*
 * Drops assignments to a static `long` field named `serialVersionUID` and forwards every other
 * field instruction unchanged.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class SerialVersionFilter extends MethodAdapter {

  public SerialVersionFilter(MethodVisitor mv) {
    super(mv);
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
    if (opcode == Opcodes.PUTSTATIC && name.equals("serialVersionUID") && desc.equals("J")) {
      // The store is replaced by `POP2`, because a `long` value fills two stack slots.
      super.visitInsn(Opcodes.POP2);
    } else {
      super.visitFieldInsn(opcode, owner, name, desc);
    }
  }

}
