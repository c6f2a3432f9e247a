/*
 * Static helpers for JVM types and reflection. They map descriptor Type objects to Class objects
 * through a given class loader, and add or remove an argument in method descriptors and generic
 * signatures. They also count stack slots, print parameter lists and widen a boxed primitive to
 * another primitive type. Descriptor helpers use the JVM internal format, such as (I)V for a
 * method taking an int and returning void, with slash-separated class names.
 */
package com.talnolio.jrebel.android.runtime.reflect;

import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.ClassUtils;

public abstract class TypeUtil {

    /**
     * Mask of the eight modifiers Java source can declare on a method; ANDing it with a modifiers
     * value drops all other bits.
     */
    public static final int LANGUAGE_MODIFIERS = Modifier.ABSTRACT | Modifier.FINAL | Modifier.NATIVE
            | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.PUBLIC | Modifier.STATIC | Modifier.SYNCHRONIZED;

    /**
     * The eight primitive classes searched by name in resolvePrimitiveClassName; void is absent
     * and handled in forType instead.
     */
    private static final Class<?>[] primitiveTypes = { Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE,
            Float.TYPE, Double.TYPE };
    
    public static String[] classesToInternalNames(Class<?>[] in) {
        String[] out = new String[in.length];
        // Each slot depends only on its own input, so filling from the end gives the same result
        // as filling from the start.
        for (int i=in.length-1; i>=0; i--) {
            out[i] = Type.getInternalName(in[i]);
        }
        return out;
    }

    /**
     * Loads each type in order through forType, so the first class that cannot be found ends the
     * call with ClassNotFoundException.
     */
    public static Class<?>[] typesToClasses(Type[] types, ClassLoader classLoader) throws ClassNotFoundException {
        Class<?>[] out = new Class<?>[types.length];
        for (int i=0; i<out.length; i++) {
            out[i] = forType(types[i], classLoader);
        }
        return out;
    }

    public static Class<?> forType(Type type, ClassLoader classLoader) throws ClassNotFoundException {
        // Object types are loaded by class name through the given loader, so the result depends on
        // which loader is passed.
        if (type.sort == Type.OBJECT) { // object
            return classLoader.loadClass(type.getClassName());
        } else if (type.sort == Type.ARRAY) { // array
            // Arrays are built from the element class outward, one wrap per dimension: for int[][]
            // the element is int, the first pass gives int[] and the second int[][].
            Class<?> baseClass = forType(type.getElementType(), classLoader);
            for (int i=0; i<type.getDimensions(); i++) {
                baseClass = Array.newInstance(baseClass, 0).getClass();
            }
            return baseClass;
        } else if (type.sort == Type.VOID) { // void
            return Void.TYPE;
        } else {
            // Anything else is looked up as a primitive by name. A name that matches none of the
            // eight gives null rather than an exception.
            return resolvePrimitiveClassName(type.getClassName());
        }
    }
    
    public static Class<?> resolvePrimitiveClassName(String className) {
		// No primitive name is longer than seven characters (boolean), so longer names skip the
		// loop: "java.lang.String" returns null at once, while "int" returns Integer.TYPE.
		if (className.length() <= 8) {
			for (Class<?> c : primitiveTypes) {
			    if (c.getName().equals(className)) {
			        return c;
			    }
			}
		}
		return null;
    }

    /**
     * Renders a parameter list for messages: {int.class, String.class} gives "(int,
     * java.lang.String)", a null array gives "()", and a null element prints as null.
     */
    public static String argumentTypesToString(Class<?>[] paramTypes) {
        StringBuilder buf = new StringBuilder();
        buf.append("(");
        if (paramTypes != null) {
            for (int j = 0; j < paramTypes.length; j++) {
                if (j > 0) {
                    buf.append(", ");
                }
                Class<?> clazz = paramTypes[j];

                buf.append(clazz == null ? "null" : clazz.getName());
            }
        }
        buf.append(")");
        return buf.toString();
    }
    
    /**
     * Same format as the Class[] variant, using each Type's class name.
     */
    public static String argumentTypesToString(Type[] paramTypes) {
        StringBuilder buf = new StringBuilder();
        buf.append("(");
        if (paramTypes != null) {
            for (int j = 0; j < paramTypes.length; j++) {
                if (j > 0) {
                    buf.append(", ");
                }
                Type clazz = paramTypes[j];
                buf.append(clazz == null ? "null" : clazz.getClassName());
            }
        }
        buf.append(")");
        return buf.toString();
    }
    
    public static String addLastArgument(Type type, String desc) {
    	// Splits the descriptor, appends the type after the existing arguments and rebuilds it
    	// with the original return type. Adding a String type to (I)V gives
    	// (ILjava/lang/String;)V.
    	Type[] argTypes = Type.getArgumentTypes(desc);
    	Type[] newArgTypes = new Type[argTypes.length + 1];
    	System.arraycopy(argTypes, 0, newArgTypes, 0, argTypes.length);
    	newArgTypes[argTypes.length] = type;
    	return Type.getMethodDescriptor(Type.getReturnType(desc), newArgTypes);
    }
    
    public static String removeFirstArgument(String desc) {
    	Type[] argTypes = Type.getArgumentTypes(desc);
    	// The descriptor needs at least one argument: with none, the array size is -1 and
    	// construction throws NegativeArraySizeException. (ILjava/lang/String;)V becomes
    	// (Ljava/lang/String;)V.
    	Type[] newArgTypes = new Type[argTypes.length - 1];
    	System.arraycopy(argTypes, 1, newArgTypes, 0, argTypes.length-1);
    	return Type.getMethodDescriptor(Type.getReturnType(desc), newArgTypes);
    }
    
    public static String addFirstArgument(String className, String desc) {
    	// Builds the result by hand: two extra characters hold L and ;, and desc's leading '(' is
    	// replaced by the new one. className must be an internal name and desc must start with
    	// '('. For example, a/B with (I)V gives the nine characters (La/B;I)V.
    	char[] newDesc = new char[className.length() + desc.length() + 2];
    	newDesc[0] = '(';
    	newDesc[1] = 'L';
    	char[] classNameBuf = className.toCharArray();
    	System.arraycopy(classNameBuf, 0, newDesc, 2, className.length());
    	newDesc[className.length() + 2] = ';';
    	char[] descBuf = desc.toCharArray();
    	System.arraycopy(descBuf, 1, newDesc, className.length()+3, desc.length()-1);
    	return new String(newDesc);
    }
    
    public static String addFirstGenericArgument(String argumentBoundType, String signature) {
    	// Inserts the object type right after the first '(', so a leading type-parameter section
    	// is kept. With a/B, <T:Ljava/lang/Object;>(TT;)V becomes
    	// <T:Ljava/lang/Object;>(La/B;TT;)V.
    	int firstBracket = signature.indexOf('(');
        if (firstBracket == -1) {
        	throw new IllegalArgumentException("Not a generic method descriptor: '" + signature + "'!");
        }
        return signature.substring(0, firstBracket + 1) + 'L' + argumentBoundType + ';'
                + signature.substring(firstBracket + 1);
    }

    /**
     * Calculates the number of stack slots needed for xLOAD, xSTORE, xRETURN.
     */
    public static int getSize(Type[] types) {
        int i = 0;
        for (Type type : types) {
            // A type with no buf takes its slot count from the low eight bits of off; every other
            // type counts as one slot.
            i += (type.buf == null ? type.off & 0xFF : 1);
        }
        return i;
    }

    public static Object boxToPrimitiveType(final Object value, final Class<?> desiredClass) {
        // Returns null when nothing can be widened: a null value, a null target, or a target that
        // is not primitive.
        if ((value == null) || (desiredClass == null) || !desiredClass.isPrimitive()) {
            return null;
        }
        Class<?> clazz = value.getClass();
        // A value already boxed as the target's wrapper, such as an Integer for int, is returned
        // unchanged.
        if (clazz.equals(ClassUtils.primitiveToWrapper(desiredClass))) {
            return value;
        }
        // ClassUtils.isAssignable with autoboxing on rejects narrowing and unrelated types before
        // the conversions below, so a Long for int returns null here.
        if (!ClassUtils.isAssignable(clazz, desiredClass, true)) {
            return null;
        }
        // Each branch applies Java's widening conversions for one wrapper. Integer 5 with
        // long.class gives Long 5, and Byte 3 with short.class gives Short 3; any pair not covered
        // ends in null.
        if (Integer.class.equals(clazz)) {
            int in = (Integer) value;
            if (Long.TYPE.equals(desiredClass)) {
                return (long) in;
            } else if (Float.TYPE.equals(desiredClass)) {
                return (float) in;
            } else if (Double.TYPE.equals(desiredClass)) {
                return (double) in;
            } else {
                return null;
            }
        } else if (Long.class.equals(clazz)) {
            long in = (Long) value;
            if (Float.TYPE.equals(desiredClass)) {
                return (float) in;
            } else if (Double.TYPE.equals(desiredClass)) {
                return (double) in;
            } else {
                return null;
            }
        } else if (Float.class.equals(clazz)) {
            float in = (Float) value;
            if (Double.TYPE.equals(desiredClass)) {
                return (double) in;
            } else {
                return null;
            }
        } else if (Character.class.equals(clazz)) { // Character is assignable to int as well
            char in = (Character) value;
            if (Integer.TYPE.equals(desiredClass)) {
                return (int) in;
            } else if (Long.TYPE.equals(desiredClass)) {
                return (long) in;
            } else if (Float.TYPE.equals(desiredClass)) {
                return (float) in;
            } else if (Double.TYPE.equals(desiredClass)) {
                return (double) in;
            } else {
                return null;
            }
        } else if (Short.class.equals(clazz)) {
            short in = (Short) value;
            if (Integer.TYPE.equals(desiredClass)) {
                return (int) in;
            } else if (Long.TYPE.equals(desiredClass)) {
                return (long) in;
            } else if (Float.TYPE.equals(desiredClass)) {
                return (float) in;
            } else if (Double.TYPE.equals(desiredClass)) {
                return (double) in;
            } else {
                return null;
            }
        } else if (Byte.class.equals(clazz)) {
            byte in = (Byte) value;
            if (Short.TYPE.equals(desiredClass)) {
                return (short) in;
            } else if (Integer.TYPE.equals(desiredClass)) {
                return (int) in;
            } else if (Long.TYPE.equals(desiredClass)) {
                return (long) in;
            } else if (Float.TYPE.equals(desiredClass)) {
                return (float) in;
            } else if (Double.TYPE.equals(desiredClass)) {
                return (double) in;
            } else {
                return null;
            }
        }
        return null;
    }

}
