/*
 * Checked exception that carries only a message describing a class dump.
 */
package com.zt.jrebel.android.service.dex;

public class ClassDumpException extends Exception {

	public ClassDumpException(String message) {
		super(message);
	}
}
