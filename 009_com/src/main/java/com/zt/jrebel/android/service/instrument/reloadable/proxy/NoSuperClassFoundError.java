/*
 * Error that records a class name and reports the given ClassNotFoundException as its cause.
 */
package com.zt.jrebel.android.service.instrument.reloadable.proxy;

public class NoSuperClassFoundError extends Error {

	public final String className;
	private final Exception cause;

	public NoSuperClassFoundError(ClassNotFoundException cause, String className) {
		this.cause = cause;
		this.className = className;
	}

	/**
	 * The cause is never passed to the Error constructor, so only this override exposes it.
	 */
	@Override
	public Throwable getCause() {
		return cause;
	}
}
