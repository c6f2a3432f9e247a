/*
 * Wraps every method so each catch handler for a named exception type starts by passing a copy of
 * the caught exception to StackTraceUtil.filterStackTrace; handlers whose type is null or any are
 * left alone. Max stack grows by one once a handler is instrumented.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.stacktrace.StackTraceUtil;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.util.HashSet;
import java.util.Set;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Ensures that catch blocks receive filtered stack traces.
 */
public final class StackTraceFilterAdapter extends ClassAdapter {
	public StackTraceFilterAdapter(ClassVisitor cv) {
		super(cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor ret = super.visitMethod(access, name, desc, signature, exceptions);
		return new CatchBlockAdapter(ret);
	}

	final class CatchBlockAdapter extends MethodAdapter {
		private final Set<Label> handlerLabels = new HashSet<Label>();
		private int extraStack = 0;

		public CatchBlockAdapter(MethodVisitor mv) {
			super(mv);
		}

		@Override
		public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
			super.visitTryCatchBlock(start, end, handler, type);
			// ASM visits try-catch blocks before their labels, so the set is complete when a
			// handler label arrives; a handler shared by several blocks is recorded once.
			if (!handlerLabels.contains(handler) && type != null && !"any".equals(type)) {
				handlerLabels.add(handler);
			}
		}

		@Override
		public void visitLabel(Label label) {
			// Forwarding the label first makes the call run at the handler's start, where the
			// stack holds only the exception; DUP keeps it there for the handler's own code.
			super.visitLabel(label);
			if (handlerLabels.contains(label)) {
				this.extraStack = 1;
				mv.visitInsn(Opcodes.DUP);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(StackTraceUtil.class), "filterStackTrace",
					"(Ljava/lang/Object;)V", false);
			}
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitMaxs(maxStack + this.extraStack, maxLocals);
		}
	}
}
