/*
 * Base for field, method and constructor descriptions: it holds the original flag, access bits,
 * proxy class name and annotations. It also offers the two string helpers that subclass toString
 * methods use to print modifiers and type lists.
 */
package com.talnolio.jrebel.android.runtime.json.reflection;

import com.talnolio.jrebel.android.BoxingInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.List;

public abstract class MemberWrapper implements Serializable {

	private final boolean org;
	private final int acc;
	private final String pcn;

	private List<AnnotationInfo> ano;

	public MemberWrapper(boolean original, int access, String proxyClassName, List<AnnotationInfo> annotations) {
		this.org = original;
		this.acc = access;
		this.pcn = proxyClassName;
		this.ano = annotations;
	}

	public boolean isOriginal() {
		return org;
	}

	public int getAccess() {
		return acc;
	}

	public String getProxyClassName() {
		return pcn;
	}

	public List<AnnotationInfo> getAnnotations() {
		return ano;
	}

	protected void appendModifiers(StringBuilder sb, int modifiers) {
		// Keeps only the requested bits: with the mask PUBLIC|PRIVATE|PROTECTED, access 0x19
		// leaves 1 and prints "public " with its trailing space.
		int modifs = getAccess() & modifiers;
		if (modifs != 0) {
			sb.append(Modifier.toString(modifs)).append(' ');
		} else {
			modifs = modifs & 7;
			if (modifs != 0) {
				sb.append(Modifier.toString(modifs)).append(' ');
			}
			modifs = modifs & ~7;
			if (modifs != 0) {
				sb.append(Modifier.toString(modifs)).append(' ');
			}
		}
	}

	protected void commaSeparated(String[] s, StringBuilder sb) {
		// Entries are joined with a bare comma and no space, and an empty array appends nothing.
		for (int i = 0; i < s.length; i++) {
			String value = s[i];
			// single-character descriptors are primitive types
			if (value.length() == 1) {
				value = BoxingInfo.valueOf(value).primitiveClass.getName();
			}
			sb.append(value);
			if (i < s.length - 1) {
				sb.append(",");
			}
		}
	}

}
