/*
 * Wraps a method visitor so that a method's body is either copied or dropped, with extra code from
 * two callbacks written around it. Instruction-level visits are forwarded only when passThrough is
 * set. Method, default, parameter and type annotations and attributes always go through. The
 * callbacks write straight to the wrapped visitor, so their code is never filtered. visitCode runs
 * the before callback, and visitEnd runs the after callback and sends the only visitMaxs call the
 * delegate receives.
 */
package com.talnolio.jrebel.android;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.TypePath;

public final class FilteredMethodAdapter extends MethodAdapter {

	/**
	 * When false, the original body is discarded and only callback code reaches the wrapped
	 * visitor.
	 */
	private final boolean passThrough;
	/**
	 * Either callback may be null, in which case nothing is emitted for it.
	 */
	private final MethodVisitorCallback beforeCallback;
	private final MethodVisitorCallback afterCallback;
	
	/**
	 * Set when visitCode is seen, so visitEnd knows whether it must still open a code section for
	 * the before callback.
	 */
	private boolean visitedCode = false;
	/**
	 * Keeps the callbacks from running again if visitEnd is called a second time.
	 */
	private boolean finished = false;
	/**
	 * Starts at 1 and only grows, so the emitted stack size is at least 1: original maxima (0, 0)
	 * become (1, 0), (4, 2) stay (4, 2), and with passThrough off the result is always (1, 0).
	 */
	private int maxStackSeen = 1;  // at least 1
	private int maxLocalsSeen = 0;

	/*
	 * passThrough forwards the original code; before runs at the start of the code, after at its end.
	 */
	public FilteredMethodAdapter(MethodVisitor mv, boolean passThrough, MethodVisitorCallback before, MethodVisitorCallback after) {
		super(mv);
		this.passThrough = passThrough;
		this.beforeCallback = before;
		this.afterCallback = after;
	}

	@Override
	public final AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return super.visitAnnotation(desc, visible);
	}

	@Override
	public final AnnotationVisitor visitAnnotationDefault() {
		return super.visitAnnotationDefault();
	}

	@Override
	public final AnnotationVisitor visitParameterAnnotation(int parameter, String desc,
			boolean visible) {
		return super.visitParameterAnnotation(parameter, desc, visible);
	}

	@Override
	public final void visitAttribute(Attribute attr) {
		super.visitAttribute(attr);
	}

	@Override
	public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		// Local variable entries point at labels of the original code, and those labels are
		// dropped along with the code when passThrough is off.
		if (passThrough) {
			super.visitLocalVariable(name, desc, signature, start, end, index);
		}
	}

	@Override
	public final void visitCode() {
		super.visitCode();
		visitedCode = true;
		if (beforeCallback != null) {
			// The callback gets mv, not this adapter, so its instructions bypass the passThrough
			// filter.
			beforeCallback.visitWith(mv);
		}
	}
	
	@Override
	public final void visitMaxs(int maxStack, int maxLocals) {
		// The maxima are held back instead of forwarded, because the after callback still has to
		// write code before visitMaxs may be sent.
		if (passThrough) {
			// track maxima; they are emitted in visitEnd
			this.maxStackSeen = Math.max(this.maxStackSeen, maxStack);
			this.maxLocalsSeen = Math.max(this.maxLocalsSeen, maxLocals);
		}
	}
	
	@Override
	public final void visitEnd() {
		if (!finished) {
			// A method that arrives without visitCode still gets a code section when a before
			// callback exists, so the before code is emitted here.
			if (!visitedCode && beforeCallback != null) {
				super.visitCode();
				beforeCallback.visitWith(mv);
			}
			
			if (afterCallback != null) {
				// The after code is appended behind every forwarded instruction.
				afterCallback.visitWith(mv);
			}
		
			this.finished = true;
		}

		// Runs on each visitEnd call, even when finished is already set.
		super.visitMaxs(maxStackSeen, maxLocalsSeen);
		super.visitEnd();
	}

	// Below - with passThrough the same as the original methods or block otherwise

	@Override
	public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
		if (passThrough) {
			super.visitFieldInsn(opcode, owner, name, desc);
		}
	}

	@Override
	public final void visitFrame(int type, int nLocal, Object[] local, int nStack,
			Object[] stack) {
		// Frames describe the original instruction stream and are dropped along with it.
		if (passThrough) {
			super.visitFrame(type, nLocal, local, nStack, stack);
		}
	}

	@Override
	public final void visitIincInsn(int var, int increment) {
		if (passThrough) {
			super.visitIincInsn(var, increment);
		}
	}

	@Override
	public final void visitInsn(int opcode) {
		if (passThrough) {
			super.visitInsn(opcode);
		}
	}

	@Override
	public final void visitIntInsn(int opcode, int operand) {
		if (passThrough) {
			super.visitIntInsn(opcode, operand);
		}
	}

	@Override
	public final void visitJumpInsn(int opcode, Label label) {
		if (passThrough) {
			super.visitJumpInsn(opcode, label);
		}
	}

	@Override
	public final void visitLabel(Label label) {
		if (passThrough) {
			super.visitLabel(label);
		}
	}

	@Override
	public final void visitLdcInsn(Object cst) {
		if (passThrough) {
			super.visitLdcInsn(cst);
		}
	}

	@Override
	public final void visitLineNumber(int line, Label start) {
		if (passThrough) {
			super.visitLineNumber(line, start);
		}
	}

	@Override
	public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		if (passThrough) {
			super.visitLookupSwitchInsn(dflt, keys, labels);
		}
	}

	@Override
	public final void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		if (passThrough) {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}

	@Override
	@Deprecated
	public final void visitMethodInsn(int opcode, String owner, String name, String desc) {
		// The four-argument form is rejected, so sources must use the overload that carries the
		// interface flag, which is filtered like the other instructions.
		throw new UnsupportedOperationException();
	}

	@Override
	public final void visitMultiANewArrayInsn(String desc, int dims) {
		if (passThrough) {
			super.visitMultiANewArrayInsn(desc, dims);
		}
	}

	@Override
	public final void visitTableSwitchInsn(int min, int max, Label dflt,
			Label... labels) {
		if (passThrough) {
			super.visitTableSwitchInsn(min, max, dflt, labels);
		}
	}

	@Override
	public final void visitTryCatchBlock(Label start, Label end, Label handler,
			String type) {
		if (passThrough) {
			super.visitTryCatchBlock(start, end, handler, type);
		}
	}

	@Override
	public final void visitTypeInsn(int opcode, String type) {
		if (passThrough) {
			super.visitTypeInsn(opcode, type);
		}
	}

	@Override
	public final void visitVarInsn(int opcode, int var) {
		if (passThrough) {
			super.visitVarInsn(opcode, var);
		}
	}

	@Override
	public final void visitInvokeDynamicInsn(String name, String desc, Handle bsm,
			Object... bsmArgs) {
		if (passThrough) {
			super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
		}
	}

	@Override
	public final void visitParameter(String name, int access) {
		if (passThrough) {
			super.visitParameter(name, access);
		}
	}

	@Override
	public final AnnotationVisitor visitTypeAnnotation(int typeRef,
			TypePath typePath, String desc, boolean visible) {
		// note: forwarded regardless of passThrough
		return super.visitTypeAnnotation(typeRef, typePath, desc, visible);
	}

	@Override
	public final AnnotationVisitor visitInsnAnnotation(int typeRef,
			TypePath typePath, String desc, boolean visible) {
		if (passThrough) {
			return super.visitInsnAnnotation(typeRef, typePath, desc, visible);
		}
		// Returning null tells the caller to skip the annotation's contents, so blocked
		// instruction annotations disappear together with their instructions.
		return null;
	}

	@Override
	public final AnnotationVisitor visitTryCatchAnnotation(int typeRef,
			TypePath typePath, String desc, boolean visible) {
		if (passThrough) {
			return super.visitTryCatchAnnotation(typeRef, typePath, desc, visible);
		}
		return null;
	}

	@Override
	public final AnnotationVisitor visitLocalVariableAnnotation(int typeRef,
			TypePath typePath, Label[] start, Label[] end, int[] index, String desc, boolean visible) {
		if (passThrough) {
			return super.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, desc, visible);
		}
		return null;
	}
}
