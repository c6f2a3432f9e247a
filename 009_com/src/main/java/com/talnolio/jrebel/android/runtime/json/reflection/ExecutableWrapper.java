package com.talnolio.jrebel.android.runtime.json.reflection;

import com.talnolio.jrebel.android.runtime.json.reflection.annotation.AnnotationInfo;

import java.util.List;

/**
 * json representation of what methods and constructors share: argument and exception types, parameter annotations
 */
public abstract class ExecutableWrapper extends MemberWrapper {

	protected final String[] arg;
	protected final String[] ex;
	private final List<List<AnnotationInfo>> pan;

	public ExecutableWrapper(boolean original, int access, String proxyClassName, List<AnnotationInfo> annotations,
	                         String[] arg, String[] ex, List<List<AnnotationInfo>> parameterAnnotations) {
		super(original, access, proxyClassName, annotations);
		this.arg = arg;
		this.ex = ex;
		this.pan = parameterAnnotations;
	}

	public String[] getArgumentTypes() {
		return arg;
	}

	public String[] getExceptions() {
		return ex;
	}

	public List<List<AnnotationInfo>> getParameterAnnotations() {
		return pan;
	}
}
