/*
 * A recorded bytecode step that can be re-emitted into a MethodVisitor.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

public interface Instruction {
  public void replay(MethodVisitor visitor);
}
