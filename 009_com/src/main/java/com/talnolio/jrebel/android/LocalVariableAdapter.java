/*
 * Rewrites local-variable debug entries for the parameter slots of each method, including the
 * receiver slot of instance methods. Entries for those slots are held back while the method is
 * visited and re-emitted at visitMaxs. A slot's single entry is stretched over the whole method,
 * between a label placed at the start of the code and one placed at the end, if its type matches
 * the declared parameter, it is named this, or it is named that with the flag on. Other held
 * entries keep their own range, and entries for higher slots pass straight through.
 */
package com.talnolio.jrebel.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class LocalVariableAdapter extends ClassAdapter implements Opcodes {
	private final boolean computeFrames;

	public LocalVariableAdapter(ClassVisitor cv, boolean computeFrames) {
		super(cv);
		this.computeFrames = computeFrames;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// getArgumentsAndReturnSizes packs (argument slots + 1) << 2 | return size, so for (JI)V
		// it gives 16 >> 2 = 4, minus 1 = 3 slots, and an instance method adds one for the
		// receiver, making 4; methods with no slots are not wrapped.
		int argLength = (Type.getArgumentsAndReturnSizes(desc) >> 2) - 1;
		boolean staticMethod = (access & ACC_STATIC) != 0;
		if (!staticMethod) {
			argLength++;
		}
		if (argLength > 0) {
			return new ArgumentNameAdapter(mv, argLength, desc, computeFrames, staticMethod);
		} else {
			return mv;
		}
	}

	static final class ArgumentNameAdapter extends MethodAdapter implements Opcodes {
		/**
		 * A slot count, not a parameter count: long and double take two slots each.
		 */
		private final int argumentCount;
		private Label startLabel;
		private final String methodDescriptor;
		private final boolean isInstanceCheck;
		private final Map<Integer, List<LocalVarEntry>> namesByIndex;
		private final boolean isStatic;

		public ArgumentNameAdapter(MethodVisitor mv, int count, String descriptor, boolean withLabels, boolean isStatic) {
			super(mv);
			this.argumentCount = count;
			this.namesByIndex = new HashMap<Integer, List<LocalVarEntry>>();
			this.methodDescriptor = descriptor;
			this.isInstanceCheck = withLabels;
			this.isStatic = isStatic;
		}

		@Override
		public void visitCode() {
			super.visitCode();
			startLabel = new Label();
			mv.visitLabel(startLabel);
		}

		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// Held entries are emitted only if visitCode placed the start label.
			if (startLabel != null) {
				Label methodEnd = new Label();
				mv.visitLabel(methodEnd);
				for (int index = 0; index < argumentCount; index++) {
					List<LocalVarEntry> indexEntries = namesByIndex.get(index);
					if (indexEntries != null) {
						for (LocalVarEntry entry : indexEntries) {
							if (entry != null) {
								if (indexEntries.size() == 1) {
									Type[] argTypes = Type.getArgumentTypes(methodDescriptor);
									int typeIndex = typeIndexForSlot(argTypes, index);
									boolean typeExists = typeIndex >= 0;
									if (typeExists) {
										if (argTypes[typeIndex].getDescriptor().equals(entry.desc)
											|| entry.name.equals("this")
											|| entry.name.equals("that") && isInstanceCheck) {
											super.visitLocalVariable(entry.name, entry.desc, entry.signature, startLabel, methodEnd, index);
										} else {
											super.visitLocalVariable(entry.name, entry.desc, entry.signature, entry.startLabel,
												entry.endLabel, entry.index);
										}
									} else {
										// No declared parameter covers this slot, as with the
										// receiver, so the entry spans the whole method.
										super.visitLocalVariable(entry.name, entry.desc, entry.signature, startLabel, methodEnd, index);
									}
								} else {
									// With several entries in one slot, each keeps its original
									// labels.
									super.visitLocalVariable(entry.name, entry.desc, entry.signature, entry.startLabel, entry.endLabel,
										entry.index);
								}
							}
						}
					}
				}
			}
			super.visitMaxs(maxStack, maxLocals);
		}

		/**
		 * Maps a local slot to the index of the declared parameter occupying it, or -1 for the
		 * receiver slot and slots past the parameters: for an instance method (JI)V, slot 0 gives
		 * -1, slots 1 and 2 give 0 because the long spans both, and slot 3 gives 1.
		 */
		private int typeIndexForSlot(Type[] argTypes, int slot) {
			int current = isStatic ? 0 : 1;
			if (slot < current) {
				return -1;
			}
			for (int i = 0; i < argTypes.length; i++) {
				current += argTypes[i].getSize();
				if (slot < current) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
			if (index < argumentCount) {
				List<LocalVarEntry> entries = namesByIndex.get(index);
				if (entries == null) {
					entries = new ArrayList<LocalVarEntry>();
					namesByIndex.put(index, entries);
				}
				entries.add(new LocalVarEntry(name, desc, signature, start, end, index));
			} else {
				super.visitLocalVariable(name, desc, signature, start, end, index);
			}
		}
	}

	static final class LocalVarEntry {
		String name;
		String desc;
		String signature;
		Label startLabel;
		Label endLabel;
		int index;

		LocalVarEntry(String name, String desc, String signature, Label startLabel, Label endLabel, int index) {
			this.name = name;
			this.desc = desc;
			this.signature = signature;
			this.startLabel = startLabel;
			this.endLabel = endLabel;
			this.index = index;
		}
	}
}
