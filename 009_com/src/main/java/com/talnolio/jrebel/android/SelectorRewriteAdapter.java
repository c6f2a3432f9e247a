package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Prepends code that resolves selector calls to the actual method through DynamicMethodHelper.
 */
final class SelectorRewriteAdapter extends MethodVisitor {

	public SelectorRewriteAdapter(int api, MethodVisitor mv) {
		super(api, mv);
	}

	@Override
	public final void visitCode() {
		super.visitCode();

		Label l0 = new Label();
		mv.visitLabel(l0);
		mv.visitLineNumber(Constants.LINE_STEP_OVER, l0);
		// Assumes the InvocationHandler.invoke layout: slot 1 proxy, slot 2 Method, slot 3
		// Object[] args.
		mv.visitVarInsn(Opcodes.ALOAD, 2);
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/reflect/Method", "getName",
				"()Ljava/lang/String;", false);
		mv.visitLdcInsn("__jr_selector__");
		mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals",
				"(Ljava/lang/Object;)Z", false);
		Label l1 = new Label();
		// equals left 0 when the name differs, so ordinary calls jump past the rewrite unchanged.
		mv.visitJumpInsn(Opcodes.IFEQ, l1);

		// selector call:
		// Integer methodId = (Integer) args[0];
		// args = (Object[]) args[1];
		// method = DynamicMethodHelper.getMethod(proxy, method, methodId);
		mv.visitVarInsn(Opcodes.ALOAD, 3); // args
		mv.visitInsn(Opcodes.ICONST_0);
		// args must have at least two elements, or AALOAD throws ArrayIndexOutOfBoundsException; a
		// null args throws NullPointerException.
		mv.visitInsn(Opcodes.AALOAD); // args[0]
		mv.visitTypeInsn(Opcodes.CHECKCAST, "java/lang/Integer");
		mv.visitVarInsn(Opcodes.ASTORE, 4); // methodId
		mv.visitVarInsn(Opcodes.ALOAD, 3); // args
		mv.visitInsn(Opcodes.ICONST_1);
		mv.visitInsn(Opcodes.AALOAD); // args[1]
		mv.visitTypeInsn(Opcodes.CHECKCAST, "[Ljava/lang/Object;");
		// args is replaced by the nested array, so the original code after l1 sees only the real
		// arguments.
		mv.visitVarInsn(Opcodes.ASTORE, 3); // args
		mv.visitVarInsn(Opcodes.ALOAD, 1); // proxy
		mv.visitVarInsn(Opcodes.ALOAD, 2); // method
		mv.visitVarInsn(Opcodes.ALOAD, 4); // methodId
		mv.visitMethodInsn(Opcodes.INVOKESTATIC,
				"com/talnolio/jrebel/android/runtime/reload/runtime/reflection/dynamic/DynamicMethodHelper",
				"getMethod", "(Ljava/lang/Object;Ljava/lang/reflect/Method;Ljava/lang/Integer;)Ljava/lang/reflect/Method;", false);
		mv.visitVarInsn(Opcodes.ASTORE, 2); // resolved method

		mv.visitLabel(l1);
		mv.visitLineNumber(Constants.LINE_STEP_INTO, l1);
	}

	@Override
	public final void visitMaxs(int maxStack, int maxLocals) {
		// 5 locals: slot 4 holds methodId
		// 3 stack values for the helper call
		maxStack = Math.max(maxStack, 3);
		// Math.max keeps any larger values the original body already needed.
		maxLocals = Math.max(maxLocals, 5);
		super.visitMaxs(maxStack, maxLocals);
	}
}
