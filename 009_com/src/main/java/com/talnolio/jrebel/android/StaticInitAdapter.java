/*
 * Rewrites a class so that static fields with constant values are assigned by code in the static
 * initializer instead of carrying those values in their declarations. visitField records each such
 * field and strips its value. visitMethod holds back an existing <clinit> in a tree node. visitEnd
 * emits that initializer with the assignments placed before its original body, or generates a new
 * initializer when the class had none. Emission waits for visitEnd so that every field has been
 * recorded first.
 */
package com.talnolio.jrebel.android;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Moves constant values of <code>static</code> fields into the static initializer, so they are
 * assigned by explicit code at the start of <code>&lt;clinit&gt;</code> instead of by field attributes.
 * A static initializer is added if the class has none.
 */
public final class StaticInitAdapter extends ClassAdapter implements Opcodes {

	private final String className;
	/**
	 * Fields are kept in visit order, and the assignments are emitted in that same order.
	 */
	private List<FieldNode> staticFields = new ArrayList<FieldNode>();
	private MethodNode clinitNode;

	public StaticInitAdapter(ClassVisitor cv, String className) {
		super(cv);
		this.className = className;
	}
	
	@Override
	public final FieldVisitor visitField(int access, String name, String desc,
			String signature, Object value) {
		if (Modifier.isStatic(access) && value != null) {
			staticFields.add(new FieldNode(access, name, desc, signature, value));
			// Clearing the value means the forwarded declaration carries no constant, so the field
			// gets its value from the generated code.
			value = null;
		}
		return super.visitField(access, name, desc, signature, value);
	}

	@Override
	public final MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		// The initializer is buffered instead of forwarded, so it can be written out at visitEnd
		// once all fields are known.
		if (name.equals("<clinit>")) {
			clinitNode = new MethodNode(access, name, desc, signature, exceptions);
			return clinitNode;
		} 
		return super.visitMethod(access, name, desc, signature, exceptions);
	}

	@Override
	public final void visitEnd() {
		if (clinitNode != null) {
			MethodVisitor mv = super.visitMethod(clinitNode.access, clinitNode.name, clinitNode.desc, clinitNode.signature, (String[]) clinitNode.exceptions.toArray(new String[clinitNode.exceptions.size()]));
			// passThrough keeps the original body, and passing the callback as the before callback
			// puts the assignments ahead of that body.
			clinitNode.accept(new FilteredMethodAdapter(mv, true, new StaticInitAdapter$1(this, clinitNode.access, clinitNode.name, clinitNode.desc), null));
		} else if (staticFields.size() > 0) {
			// add missing init block
			GeneratorAdapter mg = new GeneratorAdapter(ACC_STATIC, new Method("<clinit>", "()V"), null, null, cv);
			mg.visitCode();
			emitStaticInit(mg, ACC_STATIC, "<clinit>", "()V");
			mg.returnValue();
			mg.visitMaxs(0, 0);
			mg.visitEnd();
		}

		super.visitEnd();
	}

	final void emitStaticInit(MethodVisitor mv, int access, String name, String desc) {
		// GeneratorAdapter wraps mv so that push picks a suitable instruction for each constant
		// type.
		GeneratorAdapter code = new GeneratorAdapter(mv, access, name, desc);
		for (FieldNode field : staticFields) {
			Object val = field.value;
			// Byte, Character and Short values are pushed as int values, and any other value type
			// throws IllegalArgumentException.
			if (val instanceof Integer) code.push(((Integer)val).intValue());
			else if (val instanceof Byte) code.push(((Byte)val).byteValue());
			else if (val instanceof Character) code.push(((Character)val).charValue());
			else if (val instanceof Short) code.push(((Short)val).shortValue());
			else if (val instanceof Boolean) code.push(((Boolean)val).booleanValue());
			else if (val instanceof Float) code.push(((Float)val).floatValue());
			else if (val instanceof Long) code.push(((Long)val).longValue());
			else if (val instanceof Double) code.push(((Double)val).doubleValue());
			else if (val instanceof String) code.push((String)val);
			else throw new IllegalArgumentException("Invalid value " + val);
			// For example, static int SIZE = 5 becomes a push of 5 followed by PUTSTATIC on
			// className with name SIZE and descriptor I.
			mv.visitFieldInsn(PUTSTATIC, className, field.name, field.desc);
		}
	}
}
