/*
 * Wraps every method visitor so a local-variable debug entry is forwarded only when its end label
 * already has a resolved offset; ASM's Label.getOffset throws IllegalStateException otherwise, and
 * such entries are silently dropped.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class LocalVariableFilterAdapter extends ClassAdapter implements Opcodes {
	public LocalVariableFilterAdapter(ClassVisitor cv) {
		super(cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Without a downstream visitor there is nothing to filter, so null is passed back
		// unwrapped.
		if (mv == null) {
			return null;
		}
		return new SafeLocalVariableAdapter(mv);
	}

	static final class SafeLocalVariableAdapter extends MethodAdapter implements Opcodes {
		public SafeLocalVariableAdapter(MethodVisitor mv) {
			super(mv);
		}

		@Override
		public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
			try {
				end.getOffset(); // throws if the end label was never resolved
			} catch (IllegalStateException ignore) {
				return; // do not pass data to the underlying ClassVisitor
			}
			super.visitLocalVariable(name, desc, signature, start, end, index);
		}
	}
}
