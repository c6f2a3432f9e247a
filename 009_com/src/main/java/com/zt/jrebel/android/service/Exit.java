package com.zt.jrebel.android.service;

/**
 * Unchecked exception with a message and an optional cause; ShowUsage extends it.
 */
public class Exit extends RuntimeException {
	public Exit(String s, Throwable e) {
		super(s, e);
	}

	public Exit(String s) {
		super(s);
	}
}
