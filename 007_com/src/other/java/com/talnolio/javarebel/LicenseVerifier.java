/*
 * Checks a user license's RSA signature over its license bytes with a SHA-1 digest, using
 * RSADigestSigner from the bundled BouncyCastle library.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicenseKeys;
import com.talnolio.licensing.UserLicense;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;

public final class LicenseVerifier {

  public static boolean verifyLicense(UserLicense license) throws Exception {
    return verifyWithKey(LicenseKeys.getPublicKey(), license);
  }

  public static boolean verifyWithKey(RSAKeyParameters key, UserLicense license) {
    RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
    // false puts the signer in verify mode; the whole license byte array is hashed and then
    // compared with the stored signature.
    verifier.init(false, key);
    verifier.update(license.getLicense(), 0, license.getLicense().length);
    return verifier.verifySignature(license.getSignature());
  }
}
