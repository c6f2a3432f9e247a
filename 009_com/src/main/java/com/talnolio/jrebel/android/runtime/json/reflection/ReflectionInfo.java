/*
 * Holds a class's declared methods, constructors and fields, plus its class annotations, as lists
 * that start empty.
 */
package com.talnolio.jrebel.android.runtime.json.reflection;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * holds a snapshot of a class state for reflection
 */
public class ReflectionInfo implements Serializable {

	private List<MethodWrapper> decM = new ArrayList<MethodWrapper>();
	private List<ConstructorWrapper> decC = new ArrayList<ConstructorWrapper>();
	private List<FieldWrapper> decF = new ArrayList<FieldWrapper>();
	private List<AnnotationInfo> ano = new ArrayList<AnnotationInfo>();

	public List<MethodWrapper> getDeclaredMethods() {
		// Getters hand out the live lists, so callers that add to them change this snapshot
		// directly.
		return decM;
	}

	public List<ConstructorWrapper> getDeclaredConstructors() {
		return decC;
	}

	public List<FieldWrapper> getDeclaredFields() {
		return decF;
	}

	public List<AnnotationInfo> getAnnotations() {
		return ano;
	}

	public void updateDeclaredMethods(List<MethodWrapper> methods) {
		// Replaces the list reference wholesale: the passed list is kept rather than copied, and a
		// null argument is stored as is.
		decM = methods;
	}

	public void updateDeclaredFields(List<FieldWrapper> fields) {
		decF = fields;
	}

	public void updateDeclaredConstructors(List<ConstructorWrapper> constructors) {
		decC = constructors;
	}

	public void getMethods() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
