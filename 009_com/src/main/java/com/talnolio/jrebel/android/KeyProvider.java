package com.talnolio.jrebel.android;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * The public key that license signatures are verified with.
 */
public final class KeyProvider {

    // placeholder for the X.509-encoded RSA public key
    private static final byte[] PUBLIC_KEY_BYTES = new byte[] {
            0,
    };

    public PublicKey getPublicKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(PUBLIC_KEY_BYTES));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
