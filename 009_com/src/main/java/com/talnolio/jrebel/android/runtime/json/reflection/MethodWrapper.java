/*
 * Describes one method by name, return type name and descriptor, on top of the shared argument,
 * exception and annotation data. Exception classes are resolved lazily against a class loader and
 * cached in a transient array. A deserialized instance therefore resolves them again on first use.
 */
package com.talnolio.jrebel.android.runtime.json.reflection;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;

import java.lang.reflect.Modifier;
import java.util.List;

public class MethodWrapper extends ExecutableWrapper {

	private final String name;
	private final String rt;

	//the field is not serialized
	private transient Class<?>[] realExceptions;

	private final String desc;

	public MethodWrapper(String name, String returnType, String[] args, String desc,
	                     String[] exceptions, int access, boolean isOriginal,
	                     String proxyClassName, List<AnnotationInfo> annotations,
	                     List<List<AnnotationInfo>> parameterAnnotations) {
		super(isOriginal, access, proxyClassName, annotations, args, exceptions, parameterAnnotations);
		// A null return type is stored as "void", so toString always prints a type.
		this.rt = returnType == null ? "void" : returnType;
		this.desc = desc;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getReturnType() {
		return rt;
	}

	public String getDesc() {
		return desc;
	}

	public Class<?>[] getRealExceptionTypes(ClassLoader cl) {
		// With no exception list, a fresh empty array is returned each time and nothing is cached
		// for this case.
		if (ex == null) {
			return new Class<?>[0];
		}
		// The cache is filled on the first call and returned afterwards, whatever loader later
		// calls pass.
		if (realExceptions == null) {
			realExceptions = new Class<?>[ex.length];
			for (int i = 0; i < ex.length; i++) {
				try {
					// Slashes become dots, so "java/io/IOException" is loaded as
					// "java.io.IOException".
					realExceptions[i] = cl.loadClass(ex[i].replace('/', '.'));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("could not load exception type " + ex[i]);
				}
			}
		}
		return realExceptions;
	}

	public void setRealExceptions(Class<?>[] real) {
		this.realExceptions = real;
	}

	@Override
	public String toString() {
		try {
			StringBuilder sb = new StringBuilder();
			int modifiers = Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED;
			appendModifiers(sb, modifiers);
			sb.append(rt).append(' ');
			sb.append(getProxyClassName()).append('.');
			sb.append(getName());
			sb.append('(');
			commaSeparated(arg, sb);
			sb.append(')');
			if (ex != null && ex.length > 0) {
				sb.append(" throws ");
				commaSeparated(ex, sb);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "<" + e + ">";
		}
	}
}
