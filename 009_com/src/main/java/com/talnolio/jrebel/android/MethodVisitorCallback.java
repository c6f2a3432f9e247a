/*
 * Callback handed a MethodVisitor to emit instructions into.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.MethodVisitor;

public interface MethodVisitorCallback {
	void visitWith(MethodVisitor mv);
}
