/*
 * Serializable description of one constructor: its descriptor and the inherited argument and
 * exception type names. Resolved Class arrays can be attached later through the add methods.
 */
package com.talnolio.jrebel.android.runtime.json.reflection;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * json representation of constructors
 */
public class ConstructorWrapper extends ExecutableWrapper {

	private final String desc;

	public ConstructorWrapper(String[] arg, String[] ex, boolean original, int access, String desc, String proxyClassName, List<AnnotationInfo> annotations,
	                          List<List<AnnotationInfo>> parameterAnnotations) {
		// A null exception list becomes an empty array, so toString can read ex.length without a
		// null check.
		super(original, access, proxyClassName, annotations, arg, ex == null ? new String[0] : ex, parameterAnnotations);
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public String toString() {
		try {
			StringBuilder sb = new StringBuilder();
			// Only public, private and protected are printed, and the proxy name is followed by
			// '.' and then the parentheses. For example, access 0x19 with args
			// {"java.lang.String"} gives "public com.Foo.(java.lang.String)".
			int modifiers = Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED;
			appendModifiers(sb, modifiers);
			sb.append(getProxyClassName()).append('.');
			sb.append('(');
			commaSeparated(arg, sb);
			sb.append(')');
			if (ex.length > 0) {
				sb.append(" throws ");
				commaSeparated(ex, sb);
			}
			return sb.toString();
		} catch (Exception e) {
			return "<" + e + ">";
		}
	}

	private Class<?>[] realArgTypes;

	public void addRealArgTypes(Class<?>[] cl) {
		// A null array is stored as an empty one, so this getter returns null only before its add
		// method has run.
		if (cl == null) {
			cl = new Class<?>[0];
		}
		this.realArgTypes = cl;
	}

	public Class<?>[] getRealArgTypes() {
		return realArgTypes;
	}

	private Class<?>[] realExceptionTypes;

	public void addRealExceptionTypes(Class<?>[] cl) {
		if (cl == null) {
			cl = new Class<?>[0];
		}
		this.realExceptionTypes = cl;
	}

	public Class<?>[] getRealExceptionTypes() {
		return realExceptionTypes;
	}
}
