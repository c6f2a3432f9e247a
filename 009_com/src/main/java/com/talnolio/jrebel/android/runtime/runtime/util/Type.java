package com.talnolio.jrebel.android.runtime.runtime.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A Java field or method type, as in the class file format: the runtime's own copy of the ASM Type,
 * so that the device runtime needs no bytecode library.
 */
public class Type {

    public static final int VOID = 0;
    public static final int BOOLEAN = 1;
    public static final int CHAR = 2;
    public static final int BYTE = 3;
    public static final int SHORT = 4;
    public static final int INT = 5;
    public static final int FLOAT = 6;
    public static final int LONG = 7;
    public static final int DOUBLE = 8;
    public static final int ARRAY = 9;
    public static final int OBJECT = 10;
    public static final int METHOD = 11;

    // primitive types keep their descriptor character in the high byte of off and their size in the low byte
    public static final Type VOID_TYPE = new Type(VOID, null, ('V' << 24), 1);
    public static final Type BOOLEAN_TYPE = new Type(BOOLEAN, null, ('Z' << 24) | 1, 1);
    public static final Type CHAR_TYPE = new Type(CHAR, null, ('C' << 24) | 1, 1);
    public static final Type BYTE_TYPE = new Type(BYTE, null, ('B' << 24) | 1, 1);
    public static final Type SHORT_TYPE = new Type(SHORT, null, ('S' << 24) | 1, 1);
    public static final Type INT_TYPE = new Type(INT, null, ('I' << 24) | 1, 1);
    public static final Type FLOAT_TYPE = new Type(FLOAT, null, ('F' << 24) | 1, 1);
    public static final Type LONG_TYPE = new Type(LONG, null, ('J' << 24) | 2, 1);
    public static final Type DOUBLE_TYPE = new Type(DOUBLE, null, ('D' << 24) | 2, 1);

    public final int sort;
    public final char[] buf;
    public final int off;
    public final int len;

    private Type(int sort, char[] buf, int off, int len) {
        this.sort = sort;
        this.buf = buf;
        this.off = off;
        this.len = len;
    }

    public static Type getType(String typeDescriptor) {
        return getType(typeDescriptor.toCharArray(), 0);
    }

    public static Type getType(Class<?> c) {
        return getType(getDescriptor(c));
    }

    public static Type[] getArgumentTypes(String methodDescriptor) {
        char[] buf = methodDescriptor.toCharArray();
        List<Type> args = new ArrayList<Type>();
        int off = 1;
        while (buf[off] != ')') {
            Type t = getType(buf, off);
            args.add(t);
            off += t.buf == null ? 1 : t.len + (t.sort == OBJECT ? 2 : 0);
        }
        return args.toArray(new Type[args.size()]);
    }

    public static Type[] getArgumentTypes(Method method) {
        Class<?>[] classes = method.getParameterTypes();
        Type[] types = new Type[classes.length];
        for (int i = 0; i < classes.length; i++) {
            types[i] = getType(classes[i]);
        }
        return types;
    }

    public static Type getReturnType(String methodDescriptor) {
        return getType(methodDescriptor.substring(methodDescriptor.indexOf(')') + 1));
    }

    public static Type getReturnType(Method method) {
        return getType(method.getReturnType());
    }

    private static Type getType(char[] buf, int off) {
        switch (buf[off]) {
            case 'V': return VOID_TYPE;
            case 'Z': return BOOLEAN_TYPE;
            case 'C': return CHAR_TYPE;
            case 'B': return BYTE_TYPE;
            case 'S': return SHORT_TYPE;
            case 'I': return INT_TYPE;
            case 'F': return FLOAT_TYPE;
            case 'J': return LONG_TYPE;
            case 'D': return DOUBLE_TYPE;
            case '[': {
                int len = 1;
                while (buf[off + len] == '[') {
                    len++;
                }
                if (buf[off + len] == 'L') {
                    len = indexOf(buf, ';', off + len) - off + 1;
                } else {
                    len++;
                }
                return new Type(ARRAY, buf, off, len);
            }
            case 'L':
                // the internal name, between 'L' and ';'
                return new Type(OBJECT, buf, off + 1, indexOf(buf, ';', off) - off - 1);
            default: // '('
                return new Type(METHOD, buf, off, buf.length - off);
        }
    }

    private static int indexOf(char[] buf, char c, int from) {
        while (buf[from] != c) {
            from++;
        }
        return from;
    }

    public int getDimensions() {
        int i = 1;
        while (buf[off + i] == '[') {
            i++;
        }
        return i;
    }

    public Type getElementType() {
        return getType(buf, off + getDimensions());
    }

    public String getClassName() {
        switch (sort) {
            case VOID: return "void";
            case BOOLEAN: return "boolean";
            case CHAR: return "char";
            case BYTE: return "byte";
            case SHORT: return "short";
            case INT: return "int";
            case FLOAT: return "float";
            case LONG: return "long";
            case DOUBLE: return "double";
            case ARRAY: {
                StringBuilder sb = new StringBuilder(getElementType().getClassName());
                for (int i = getDimensions(); i > 0; i--) {
                    sb.append("[]");
                }
                return sb.toString();
            }
            case OBJECT: return new String(buf, off, len).replace('/', '.');
            default: return null;
        }
    }

    public String getDescriptor() {
        if (buf == null) {
            return String.valueOf((char) (off >>> 24));
        }
        if (sort == OBJECT) {
            return "L" + new String(buf, off, len) + ";";
        }
        return new String(buf, off, len);
    }

    public static String getInternalName(Class<?> c) {
        return c.getName().replace('.', '/');
    }

    public static String getDescriptor(Class<?> c) {
        StringBuilder sb = new StringBuilder();
        while (c.isArray()) {
            sb.append('[');
            c = c.getComponentType();
        }
        if (c.isPrimitive()) {
            sb.append(c == Integer.TYPE ? 'I' : c == Void.TYPE ? 'V' : c == Boolean.TYPE ? 'Z' : c == Byte.TYPE ? 'B'
                    : c == Character.TYPE ? 'C' : c == Short.TYPE ? 'S' : c == Double.TYPE ? 'D' : c == Float.TYPE ? 'F' : 'J');
        } else {
            sb.append('L').append(getInternalName(c)).append(';');
        }
        return sb.toString();
    }

    public static String getMethodDescriptor(Type returnType, Type... argumentTypes) {
        StringBuilder sb = new StringBuilder("(");
        for (Type t : argumentTypes) {
            sb.append(t.getDescriptor());
        }
        return sb.append(')').append(returnType.getDescriptor()).toString();
    }

    public static String getMethodDescriptor(Method method) {
        return getMethodDescriptor(getReturnType(method), getArgumentTypes(method));
    }

    @Override
    public String toString() {
        return getDescriptor();
    }
}
