/*
 * Emits explicit monitor instructions for a method whose synchronized flag was removed, locking
 * the object the flag would have locked: the owner's Class for a static method and this otherwise.
 * The two emit methods are overrides of MethodMonitorAdapter hooks.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class SynchronizedMonitorInjector extends MethodMonitorAdapter {

  private final String owner;
  private final boolean isStatic;

  private boolean monitorPending = false;

  public SynchronizedMonitorInjector(MethodVisitor methodVisitor, String owner, String desc, boolean isStatic) {
    super(methodVisitor);
    this.owner = owner;
    this.isStatic = isStatic;
  }

  @Override
  protected final void emitMonitorEnter() {
    if (isStatic) {
      // An LDC of an object Type pushes the Class object of owner, which is the lock a static
      // synchronized method uses.
      mv.visitLdcInsn(Type.getObjectType(owner));
    } else {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
    }
    mv.visitInsn(Opcodes.MONITORENTER);
  }

  @Override
  protected final void emitMonitorExit() {
    if (monitorPending) {
      monitorPending = false;
    }
    if (isStatic) {
      mv.visitLdcInsn(Type.getObjectType(owner));
    } else {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
    }
    mv.visitInsn(Opcodes.MONITOREXIT);
  }

  @Override
  public final void visitMaxs(int maxStack, int maxLocals) {
    monitorPending = true;
    super.visitMaxs(maxStack, maxLocals);
  }
}
