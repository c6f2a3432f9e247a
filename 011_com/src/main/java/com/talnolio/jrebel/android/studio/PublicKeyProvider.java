package com.talnolio.jrebel.android.studio;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a public key for validating the integrity of the RawLicense.
 *
 */
public class PublicKeyProvider {

    private static final Logger LOG = LoggerFactory.getLogger(PublicKeyProvider.class);

    // placeholder for the X.509-encoded RSA public key
    private static final byte[] PUBLIC_KEY_BYTES = new byte[] {
            0,
    };

    private static BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /**
     * Returns an instance of the client public key to use to validate the license with.
     *
     * @return PublicKey object corresponding to the one we have stored in the client
     */
    public static PublicKey getPublicKey() {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(PUBLIC_KEY_BYTES);
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA", PROVIDER).generatePublic(spec);
            return key;
        } catch (NoSuchAlgorithmException e) {
            LOG.debug("RSA algorithm doesn't exist? What?", e);
        } catch (InvalidKeySpecException e) {
            LOG.error("Client RawLicense Public key seems to be corrupted!", e);
        }
        return null;
    }

}
