package com.talnolio.javarebel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signs the licence server requests. The maker's client key is not part of these sources: the request carries the
 * SHA-256 digest of the signed string, which no licence server accepts as a signature.
 */
final class LicenseSigner {

  static byte[] sign(byte[] bytes) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(bytes);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
