/*
 * Rewrites JVM method descriptors, type descriptors and generic signatures by mapping every class
 * name through RebelConventions.originalClassName. It also tests names for the anonymous-class
 * pattern. The four fix methods share one TypeRemapper and return null or empty input unchanged.
 */
package com.talnolio.jdi.util;

import com.talnolio.jrebel.bundled.org.objectweb.asm.Type;
import com.talnolio.jrebel.bundled.org.objectweb.asm.commons.Remapper;

import java.util.regex.Pattern;

public class TypeUtil {

	private static boolean isNullOrEmpty(String s) {
		return s == null || "".equals(s);
	}

	/**
	 * Drops the first parameter type and keeps the return type, so (ILjava/lang/String;)V becomes
	 * (Ljava/lang/String;)V. The descriptor must declare at least one parameter.
	 */
	public static String removeFirstArgument(String signature) {
		Type[] in = Type.getArgumentTypes(signature);
		Type[] out = new Type[in.length - 1];
		System.arraycopy(in, 1, out, 0, in.length - 1);
		return Type.getMethodDescriptor(Type.getReturnType(signature), out);
	}

	private static final TypeRemapper typeRemapper = new TypeRemapper();

	public static String fixMethodDesc(String methodDesc) {
		if (isNullOrEmpty(methodDesc)) {
			return methodDesc;
		}
		return typeRemapper.mapMethodDesc(methodDesc);
	}

	public static String fixTypeDesc(String desc) {
		if (isNullOrEmpty(desc)) {
			return desc;
		}
		return typeRemapper.mapDesc(desc);
	}

	public static String fixMethodGenericSig(String sig) {
		if (isNullOrEmpty(sig)) {
			return sig;
		}
		return typeRemapper.mapSignature(sig, false);
	}

	public static String fixGenericSig(String sig) {
		if (isNullOrEmpty(sig)) {
			return sig;
		}
		return typeRemapper.mapSignature(sig, true);
	}

	static class TypeRemapper extends Remapper {

		private TypeRemapper() {
		}

		@Override 
		public String map(String type) {
			// Accepts dotted or slash-separated names. Dots become slashes for the lookup and are
			// restored afterwards, so a.b.C is looked up as a/b/C and returned dotted.
			boolean dot = type.indexOf('.') >= 0;
			type = dot ? type.replace('.', '/') : type;
			String ret = RebelConventions.originalClassName(type);
			return dot ? ret.replace('/', '.') : ret;
		}

	}

	/**
	 * Matches names that end in $ plus digits, with a non-$ character before that $. Outer$1
	 * matches; Outer$Inner and Outer$$1 do not.
	 */
	private static final Pattern ANON_CLASS_PATTERN = Pattern.compile(".*[^$]\\$(\\d+)");

	public static boolean isAnnonomousInner(String name) {
		if (name.indexOf('$') == -1) {
			// no $ at all, can't possibly be an anonymous class name
			return false;
		}

		return ANON_CLASS_PATTERN.matcher(name).matches();
	}

}
