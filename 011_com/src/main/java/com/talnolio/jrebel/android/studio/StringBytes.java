/*
 * Converts between strings and UTF-8 bytes, turning the checked encoding exception into an
 * unchecked one.
 */
package com.talnolio.jrebel.android.studio;

import java.io.UnsupportedEncodingException;

public class StringBytes {

	public static byte[] toUtf8Bytes(String str) {
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this exception marks a broken runtime.
			throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
		}
	}

	public static String toUtf8String(byte[] data) {
		// A null array throws NullPointerException here, unlike CryptoUtils, which checks for null
		// first.
		return decodeUtf8(data, 0, data.length);
	}

	private static String decodeUtf8(byte[] str, int offset, int length) {
		try {
			return new String(str, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("UTF-8 has to be supported by the JVM!", e);
		}
	}
}
