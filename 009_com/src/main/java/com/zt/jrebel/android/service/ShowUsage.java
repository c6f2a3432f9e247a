package com.zt.jrebel.android.service;

/**
 * User gave incorrect command line.
 */
public class ShowUsage extends Exit {
	/**
	 * Carries only a message, with no cause, unlike Exit's two-argument constructor.
	 */
	public ShowUsage(String s) {
		super(s);
	}
}
