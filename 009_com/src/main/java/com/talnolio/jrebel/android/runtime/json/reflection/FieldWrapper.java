/*
 * Describes one field by name and type name on top of the shared member data, and renders it as a
 * Java-style declaration.
 */
package com.talnolio.jrebel.android.runtime.json.reflection;

import com.talnolio.jrebel.android.BoxingInfo;
import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * json representation of fields
 */
public class FieldWrapper extends MemberWrapper {

	private String type;
	private final String name;

	public FieldWrapper(String name, String type, boolean isOriginal, int access, String proxyClassName, List<AnnotationInfo> annotations) {
		super(isOriginal, access, proxyClassName, annotations);
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Copied to a local so the primitive-name swap below leaves the stored type untouched.
		String type = this.type;
		// single-character descriptors are primitive types
		if (type.length() == 1) {
			type = BoxingInfo.valueOf(this.type).primitiveClass.getName();
		}
		int access = getAccess();
		StringBuilder result = new StringBuilder();
        // Access 0 prints no prefix. Otherwise, access 9 with type "java.lang.String" gives
        // "public static java.lang.String com.Foo.name".
        String accessString = access == 0 ? "" : Modifier.toString(access) + " ";
		result.append(accessString);
		result.append(type).append(" ").append(getProxyClassName()).append(".").append(getName());
		return result.toString();
	}

}
