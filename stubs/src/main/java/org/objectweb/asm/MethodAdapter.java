package org.objectweb.asm;

/**
 * Stand-in for ASM 3's MethodAdapter (removed in ASM 4): a MethodVisitor of the ASM 5 API that hands every event on
 * to the next visitor.
 */
public class MethodAdapter extends MethodVisitor {

  public MethodAdapter(MethodVisitor mv) {
    super(Opcodes.ASM5, mv);
  }
}
