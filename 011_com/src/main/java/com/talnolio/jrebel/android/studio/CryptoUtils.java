/*
 * Static helpers for Base64 encoding and decoding through UTF-8 strings, and for secure random
 * bytes.
 */
package com.talnolio.jrebel.android.studio;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

public class CryptoUtils {

	private static final Random random = new SecureRandom();

	/**
	 * A null input gives null rather than an exception; the same holds for decodeBase64.
	 */
	public static String encodeBase64(byte[] data) {
		if (data == null) {
			return null;
		}

		return StringBytes.toUtf8String(Base64.encodeBase64(data));
	}

	public static byte[] decodeBase64(String data) {
		if (data == null) {
			return null;
		}

		return Base64.decodeBase64(StringBytes.toUtf8Bytes(data));
	}

	/**
	 * A negative count makes array allocation throw NegativeArraySizeException, and zero returns
	 * an empty array.
	 */
	public static byte[] randomBytes(int count) {
		byte[] output = new byte[count];
		random.nextBytes(output);
		return output;
	}
}
