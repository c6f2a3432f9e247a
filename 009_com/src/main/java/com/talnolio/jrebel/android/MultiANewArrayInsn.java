/*
 * Records one multianewarray instruction, with its array descriptor and dimension count, so that
 * replay can issue the same call later on any MethodVisitor.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

/**
 * Instruction class for {@link MethodVisitor#visitMultiANewArrayInsn(java.lang.String, int)}.
 */
public final class MultiANewArrayInsn implements Instruction {
  private String descriptor;

  private int dimensions;

  public MultiANewArrayInsn(String descriptor, int dimensions) {
    this.descriptor = descriptor;
    this.dimensions = dimensions;
  }

  @Override
  public void replay(MethodVisitor visitor) {
    visitor.visitMultiANewArrayInsn(descriptor, dimensions);
  }
}
