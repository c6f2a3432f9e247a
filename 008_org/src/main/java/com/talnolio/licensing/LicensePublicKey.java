package com.talnolio.licensing;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class LicensePublicKey {

	// X.509-encoded RSA public key (placeholder)
	private static final byte[] publicKeyBytes = new byte[]{ /* PUBLIC_KEY_BYTES */ };

	public final static PublicKey createPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(new X509EncodedKeySpec(LicensePublicKey.publicKeyBytes));
	}
}
