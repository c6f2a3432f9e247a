/*
 * A DexException subtype with just a message, told apart by type.
 */
package com.zt.jrebel.android.service.dex;

public class DexOutOfMemoryException extends DexException {

	public DexOutOfMemoryException(String message) {
		super(message);
	}
}
