package com.talnolio.javarebel;

import com.talnolio.licensing.LicensePublicKey;
import com.talnolio.licensing.UserLicense;

import java.security.Signature;

public final class LicenseVerifier {
  /**
   * Verifies the license signature.
   *
   * @param userLicense license holding the license bytes and their signature.
   * @return true if and only if signature verifies.
   */
  public static boolean verifySignature(UserLicense userLicense) throws Exception {
    // RSA signature over a SHA-1 digest of the raw license bytes. It returns false on a mismatch
    // and throws on an improperly encoded signature.
    Signature sig = Signature.getInstance("SHA1withRSA");
    sig.initVerify(LicensePublicKey.createPublicKey());
    sig.update(userLicense.getLicense());
    return sig.verify(userLicense.getSignature());
  }
}
