/*
 * A DexException subtype with just a message, told apart by type.
 */
package com.zt.jrebel.android.service.dex;

public class DexVmInitException extends DexException {

	public DexVmInitException(String message) {
		super(message);
	}
}
