/*
 * Inserts a static `markSuper` call before each `invokespecial` that targets another class and is
 * not a constructor, such as a `super.method()` call.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.SuperInvocationHandler;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class SuperCallVisitor extends MethodVisitor {

  private final String ownerName;

  public SuperCallVisitor(MethodVisitor cv, String ownerName) {
    super(Opcodes.ASM5, cv);
    this.ownerName = ownerName;
  }

  @Override
  public final void visitMethodInsn(int opcode, String owner, String name,
      String desc, boolean itf) {
    // Calls whose owner is this class, and `<init>` calls, are left unmarked. In every case the
    // original instruction is still emitted afterwards.
    if (opcode == Opcodes.INVOKESPECIAL && !owner.equals(ownerName) && !name.equals("<init>")) {
      String n = Type.getInternalName(SuperInvocationHandler.class);
      super.visitMethodInsn(Opcodes.INVOKESTATIC, n, "markSuper", "()V", false);
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

}
