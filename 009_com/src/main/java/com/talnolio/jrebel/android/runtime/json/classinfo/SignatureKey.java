/*
 * Turns a member name and descriptor into integer indices into a StringCache, so keys compare and
 * hash by index. The name and descriptor are rebuilt from a cache on demand. The indices only mean
 * something against the cache that produced them, so reading must use that same cache.
 */
package com.talnolio.jrebel.android.runtime.json.classinfo;

import com.talnolio.jrebel.android.runtime.runtime.util.StringCache;
import com.talnolio.jrebel.android.runtime.runtime.util.Type;

import java.io.Serializable;
import java.util.Arrays;

/**
 * compact representation of method/field signatures,
 * stored as indices into a StringCache
 */
public class SignatureKey implements Serializable {
	public final Integer ni;
	/**
	 * Parameter indices: null for a field descriptor, but an empty array for a method with no
	 * parameters, so "()V" and "V" stay distinct keys.
	 */
	public Integer[] pi;
	public final Integer ti;

	public SignatureKey(String name, String desc, StringCache cache) {
		this.ni = cache.getIndex(name);
		if (desc.isEmpty()) {
			throw new IllegalArgumentException("Empty desc, name: " + name);
		}
		// A leading '(' marks a method descriptor: for "(ILjava/lang/String;)V", ti indexes "V"
		// and pi indexes "I" and "Ljava/lang/String;".
		if (desc.charAt(0) == '(') {
			this.ti = cache.getIndex(Type.getReturnType(desc).getDescriptor());
			Type[] params = Type.getArgumentTypes(desc);
			pi = new Integer[params.length];
			for (int i = 0; i < params.length; i++) {
				pi[i] = cache.getIndex(params[i].getDescriptor());
			}
		} else {
			this.ti = cache.getIndex(desc);
		}
	}

	public String signature(StringCache cache) {
		return name(cache) + desc(cache);
	}

	public String name(StringCache cache) {
		return cache.getString(ni);
	}

	public String desc(StringCache cache) {
		// Reverses the constructor: parameter descriptors are joined with no separator inside
		// parentheses, followed by the return descriptor, which gives back
		// "(ILjava/lang/String;)V".
		if (pi != null) {
			StringBuilder sb = new StringBuilder();
			sb.append('(');
			sb.append(toString(cache.getStrings(pi)));
			sb.append(')');
			sb.append(cache.getString(ti));
			return sb.toString();
		} else {
			return cache.getString(ti);
		}
	}

	private static String toString(String[] a) {
		StringBuilder b = new StringBuilder();
		for (String s : a) {
			b.append(s);
		}
		return b.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ni == null) ? 0 : ni.hashCode());
		// hashCode(pi) gives 0 for null, which matches equals, where Arrays.equals treats two null
		// arrays as equal.
		result = prime * result + hashCode(pi);
		result = prime * result + ((ti == null) ? 0 : ti.hashCode());
		return result;
	}

	private static int hashCode(Object[] a) {
		if (a == null) {
			return 0;
		}
		int result = 1;
		for (int i = 0; i < a.length; i++) {
			result = 31 * result + (a[i] == null ? 0 : a[i].hashCode());
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SignatureKey other = (SignatureKey) obj;
		if (ni == null) {
			if (other.ni != null) {
				return false;
			}
		} else if (!ni.equals(other.ni)) {
			return false;
		}
		if (!Arrays.equals(pi, other.pi)) {
			return false;
		}
		if (ti == null) {
			if (other.ti != null) {
				return false;
			}
		} else if (!ti.equals(other.ti)) {
			return false;
		}
		return true;
	}
}
