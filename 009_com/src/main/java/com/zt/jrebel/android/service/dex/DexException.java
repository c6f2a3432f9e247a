package com.zt.jrebel.android.service.dex;

public class DexException extends Exception {

	public DexException(String message) {
		super(message);
	}
}
