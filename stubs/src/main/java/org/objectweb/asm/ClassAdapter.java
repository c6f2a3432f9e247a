package org.objectweb.asm;

/**
 * Stand-in for ASM 3's ClassAdapter (removed in ASM 4), which the Android service's visitors extend: a ClassVisitor
 * of the ASM 5 API that hands every event on to the next visitor.
 */
public class ClassAdapter extends ClassVisitor {

  public ClassAdapter(ClassVisitor cv) {
    super(Opcodes.ASM5, cv);
  }
}
