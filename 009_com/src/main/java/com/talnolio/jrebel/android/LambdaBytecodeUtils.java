package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.runtime.accessor.AccessorInterface;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Used for determining lambda occurrences of lambda expressions in the bytecode, types conversions, etc.
 * 
 */
public abstract class LambdaBytecodeUtils {

	/**
	 * Matches a prefix not ending in '$', then '$', 1 to 4 digits and a tail without '/', '.' or
	 * '$'. "Foo$12bar" gives index 12, suffix "bar"; "Foo$12345" gives index 1234, suffix "5".
	 */
	private final static Pattern lambdaPattern = Pattern
			.compile("(.*[^$])\\$([0-9][0-9]?[0-9]?[0-9]?)([^/.$]*)");
	
	// resolve the accessor interface type when this class is initialized
	static {
		Type.getType(AccessorInterface.class);
	}
	
	/**
	 * Primitive types, looked up by name.
	 */
	private final static ClassDescriptor[] primitiveTypes = {
		ClassDescriptor.booleanType,
		ClassDescriptor.byteType, 
		ClassDescriptor.charType,
		ClassDescriptor.shortType,
		ClassDescriptor.intType,
		ClassDescriptor.longType,
		ClassDescriptor.floatType,
		ClassDescriptor.doubleType,
	};

	/**
	 * Returns the lambda suffix from the class name, used as open-ended list
	 * for lambda-related transformations - name collection, name alignment,
	 * descriptors etc.
	 */
	public static String getLambdaSuffix(final String className) {
		final Matcher m = lambdaPattern.matcher(className);
		if (m.matches()) {
			// Returns "" both when there is no match and when the tail is empty.
			return m.group(3);
		} else {
			return "";
		}
	}

	public static int getLambdaIndex(final String className) {
		final Matcher m = lambdaPattern.matcher(className);
		if (m.matches()) {
			// -1 when there is no match. At most 4 digits, so parsing cannot overflow.
			return Integer.parseInt(m.group(2));
		} else {
			return -1;
		}
	}

	public static boolean isSyntheticName(final String name) {
		// The indexOf test skips the regex for names without '$'.
		boolean a = name.indexOf('$') >= 0 && lambdaPattern.matcher(name).matches();
		boolean b = name.contains("$$Lambda$");
		return a || b;
	}
	
	public static String stripLambdaSuffix(final String name) {
		if (name.indexOf('$') < 0) {
			return name;
			
		} else {
			// "a.B$$Lambda$7" and "a.B$1" both give "a.B"; "Outer$Inner" gives "Outer", since any
			// last '$' is cut.
			int i = name.contains("$$Lambda$")  // we process both Java8 and "fake" desugared Java7/6 lambdas here, 
					? name.lastIndexOf("$$Lambda$") // so we may have two different suffixes to chop off
					: name.lastIndexOf('$');
			return name.substring(0, i);
		}
	}

	public static boolean isLambdaName(final String name) {
		return name.contains("$$Lambda$");
	}

	/**
	 * Find the classes according to their name in the provided class repository
	 */
	public static ClassDescriptor[] resolveTypes(org.objectweb.asm.Type[] argumentTypes, ClassRepository classRepository) throws ClassNotFoundException {
		ClassDescriptor[] types = new ClassDescriptor[argumentTypes.length];

		for (int i = 0; i < argumentTypes.length; i++) {
			org.objectweb.asm.Type argumentType = argumentTypes[i];
			ClassDescriptor type;
			// An unknown primitive name leaves null in the result, not an exception.
			if (argumentType.getSort() == org.objectweb.asm.Type.OBJECT)
				type = classRepository.findClass(argumentType.getClassName());
			else if (argumentType.getSort() == org.objectweb.asm.Type.ARRAY)
				throw new RuntimeException("forType for arrays is not implemented yet!");
			else if (argumentType.getSort() == org.objectweb.asm.Type.VOID)
				type = ClassDescriptor.voidType;
			else {
				// primitive types are looked up by name
				type = findPrimitiveType(argumentType.getClassName());
			}
			
			types[i] = type;
		}

		return types;
	}

	private static ClassDescriptor findPrimitiveType(String className) {
		// No primitive name is longer than 8 characters. The loop bound 8 must equal
		// primitiveTypes.length.
		if (className.length() > 8)
			return null;
		
		for (int i = 0; i < 8; i++)
			if (primitiveTypes[i].name.equals(className))
				return primitiveTypes[i];
		
		return null;
	}

	/**
	 * Transform to readable description - e.g. (String, String)
	 */
	public static String describeArguments(org.objectweb.asm.Type[] argumentTypes) {
		// A null array gives "()"; a null element is written as "null".
		final StringBuffer descriptor = new StringBuffer();
		descriptor.append("(");
		if (argumentTypes != null) {
			for (int i = 0; i < argumentTypes.length; i++) {
				if (i > 0)
					descriptor.append(", ");
				org.objectweb.asm.Type argumentType = argumentTypes[i];
				descriptor.append(argumentType == null ? "null"
						: argumentType.getClassName());
			}
		}
		descriptor.append(")");
		return descriptor.toString();
	}

	/**
	 * Builds a lambda method descriptor by imagining a "this" argument prepended
	 * to the list of arguments.
	 */
	public static String buildMethodDescriptor(String className, String methodDescriptor) {
    char[] clazz = className.toCharArray();
    char[] mdesc = methodDescriptor.toCharArray();
    // '(' + 'L' + class + ';' + descriptor without its '('. "a/B" with "(I)V" gives "(La/B;I)V",
    // 1+1+3+1+4-1 = 9 chars. The descriptor must start with '('.
    char[] newMdesc = new char[1 + 1 + clazz.length + 1 + mdesc.length - 1];
    
    newMdesc[0] = '(';
    newMdesc[1] = 'L';
    System.arraycopy(clazz, 0, newMdesc, 2, clazz.length);
    newMdesc[2 + clazz.length] = ';';
    System.arraycopy(mdesc, 1, newMdesc, 2 + clazz.length + 1, mdesc.length - 1);
    return new String(newMdesc);
	}
	
  public static void pushInt(MethodVisitor mv, int i) {
    // ICONST_M1..ICONST_5 are consecutive opcodes, so ICONST_0 + i also covers -1.
    if (i >= -1 && i <= 5) {
      mv.visitInsn(Opcodes.ICONST_0 + i);
    }
    else if (i >= Byte.MIN_VALUE && i <= Byte.MAX_VALUE) {
      mv.visitIntInsn(Opcodes.BIPUSH, i);
    }
    else if (i >= Short.MIN_VALUE && i <= Short.MAX_VALUE) {
      mv.visitIntInsn(Opcodes.SIPUSH, i);
    }
    else {
      mv.visitLdcInsn(i);
    }
  }

	public static void boxArguments(final MethodVisitor mv, final org.objectweb.asm.Type[] argumentTypes, boolean hasReturnType) {
		// Leaves an Object[] of the boxed arguments on the stack. Local slot 0 is skipped because
		// it holds "this".
		pushInt(mv, argumentTypes.length); // create array
		
		mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
		int argumentOffset = 1;
		for (int j = 0; j < argumentTypes.length; j++) {
			final org.objectweb.asm.Type type = argumentTypes[j];
			mv.visitInsn(Opcodes.DUP); // aref - array to store in
			pushInt(mv, j); // element index

			// load the argument with the load instruction for its type
			mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), argumentOffset);

			// box if primitive
			if (type.getDescriptor().length() == 1) {
				// Single-character descriptors are the primitives.
				BoxingInfo2 boxing = BoxingInfo2.valueOf(type.getDescriptor());
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, boxing.internalName, "valueOf", boxing.boxingDescriptor, false);
			}
			// store into the array
			mv.visitInsn(Opcodes.AASTORE);

			argumentOffset += type.getSize();
		}
	}
  
}
