package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.LicenseData;
import com.talnolio.jrebel.android.LicenseProduct;
import com.talnolio.licensing.UserLicense;
import com.zt.jrebel.android.license.LicenseException;

import java.security.PublicKey;
import java.security.Signature;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Verifies the RawLicense signature against the product's public key.
 *
 */
public class SignatureVerifier {

    /**
     * Verifies the license and signature.
     *
     * @param signedLicense signed additional license data
     * @param details parsed license data
     * @return the result of signature verification
     * @throws Exception when something goes wrong
     */
    public static boolean verifyLicense(UserLicense signedLicense, LicenseData details) throws Exception {
        if (details.product == null) {
            throw new LicenseException("Missing product name.");
        }

        LicenseProduct product = LicenseProduct.getByName(details.product);
        return verifySignature(signedLicense, product.getPublicKey());
    }

    /**
     * Verifies the signature of the licensing data. Might throw a few
     * different exceptions if it goes wrong, but most probably 'rejected'.
     *
     * @param signedLicense signed license data
     * @param key public key object
     * @return the signing status flag of the RawLicense; we cannot tell why
     * it went wrong, it could be a corrupt signature, illegal signing or the
     * server could have changed the keys or how to verify
     * @throws Exception when the signature cannot be checked
     */
    public static boolean verifySignature(UserLicense signedLicense, PublicKey key) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA", new BouncyCastleProvider());

        sig.initVerify(key);
        sig.update(signedLicense.getLicense());

        return sig.verify(signedLicense.getSignature());
    }

}
