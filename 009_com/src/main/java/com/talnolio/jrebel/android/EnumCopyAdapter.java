/*
 * For enum classes only, adds a private static synthetic method __jr_copy_enum_filed__ and
 * rewrites the static initializer so each putstatic of a field typed as the enum itself first
 * calls that method. The method receives the newly built constant and the value the field already
 * holds. If an old constant of the same runtime class exists, it copies the current version's
 * instance fields from the new object into the old one, syncs the ordinal through
 * ClassReflectionUtil and returns the old object, so the field keeps its existing instance;
 * otherwise the new object is stored as before.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reflect.ClassReflectionUtil;
import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;
import com.talnolio.jrebel.android.runtime.reload.runtime.Conventions;

import java.lang.reflect.Modifier;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

public final class EnumCopyAdapter extends ClassAdapter implements Opcodes {
	private final boolean isEnum;
	private final ClassInfo enumVersion;
	private final String internalName;

	public EnumCopyAdapter(ClassVisitor cv, ClassInfo version) {
		super(cv);
		this.enumVersion = version;
		this.internalName = enumVersion.loadedInfo.internalName;
		// Taken from the loaded class's access flags, not from the class being visited.
		this.isEnum = (enumVersion.loadedInfo.access & Opcodes.ACC_ENUM) != 0;
	}

	@Override
	public void visitEnd() {
		if (isEnum) {
			// Emitted at the end of the class, so it is added once; argument 0 is the new
			// constant, argument 1 the value currently in the static field.
			MethodVisitor mv = cv.visitMethod(ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC,
				"__jr_copy_enum_filed__", Conventions.enumFieldCopyMethodDesc(internalName), null, null);
			mv.visitCode();
			Label l0 = new Label();
			mv.visitLabel(l0);
			mv.visitLineNumber(Constants.LINE_STEP_OUT, l0);
			mv.visitVarInsn(ALOAD, 1);
			Label l1 = new Label();
			// A null old value, or one whose runtime class differs from the new one, falls through
			// to returning the new constant unchanged.
			mv.visitJumpInsn(IFNULL, l1);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
			Label l2 = new Label();
			mv.visitJumpInsn(IF_ACMPEQ, l2);
			mv.visitLabel(l1);
			mv.visitVarInsn(ALOAD, 0);
			mv.visitInsn(ARETURN);
			mv.visitLabel(l2);
			// Each non-static field is read from the new constant and written into the old one.
			for (FieldInfo fInfo : this.enumVersion.getCurrent().getFields()) {
				if (!Modifier.isStatic(fInfo.access)) {
					mv.visitVarInsn(ALOAD, 1);
					mv.visitVarInsn(ALOAD, 0);
					mv.visitFieldInsn(GETFIELD, internalName, fInfo.getName(), fInfo.getDescriptor());
					mv.visitFieldInsn(PUTFIELD, internalName, fInfo.getName(), fInfo.getDescriptor());
				}
			}

			mv.visitVarInsn(ALOAD, 0);
			mv.visitVarInsn(ALOAD, 1);
			// keep the ordinal values of the two enum constants in sync
			mv.visitMethodInsn(INVOKESTATIC, Type.getInternalName(ClassReflectionUtil.class), "copyOrdinalValue",
				"(Ljava/lang/Enum;Ljava/lang/Enum;)V", false);
			mv.visitVarInsn(ALOAD, 1);
			mv.visitInsn(ARETURN);
			// Zero maxima rely on the downstream writer computing them.
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		super.visitEnd();
	}

	@Override
	public MethodVisitor visitMethod(final int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
		if (isEnum && "<clinit>".equals(name)) {
			return new ClinitEnumAdapter(methodVisitor, access, name, desc);
		}
		return methodVisitor;
	}

	final class ClinitEnumAdapter extends MethodAdapter {
		private final GeneratorAdapter generator;

		public ClinitEnumAdapter(MethodVisitor mv, int access, String name, String desc) {
			super(mv);
			this.generator = new GeneratorAdapter(mv, access, name, desc);
		}

		@Override
		public void visitFieldInsn(int opcode, String owner, String name, String desc) {
			// before a putstatic of this enum's type, pass the old and the new value through the copy method
			if (PUTSTATIC == opcode && Type.getObjectType(internalName).getDescriptor().equals(desc)) {
				// Only the descriptor is matched, not the owner: for internal name a/B the match
				// is La/B;, so the [La/B; values array is left alone. The getstatic pushes the old
				// value above the new one, and the method's single result is what the original
				// putstatic then stores.
				generator.visitFieldInsn(GETSTATIC, owner, name, desc);
				generator.visitMethodInsn(INVOKESTATIC, internalName, "__jr_copy_enum_filed__",
					Conventions.enumFieldCopyMethodDesc(internalName), false);
			}

			super.visitFieldInsn(opcode, owner, name, desc);
		}
	}
}
