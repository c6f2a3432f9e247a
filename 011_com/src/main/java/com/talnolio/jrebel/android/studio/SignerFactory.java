/*
 * Creates the RSA Signer from Base64 private and public key strings.
 */
package com.talnolio.jrebel.android.studio;

public class SignerFactory {

	public static Signer create(String privateKey, String publicKey) {
		return new RsaSigner(privateKey, publicKey);
	}
}
