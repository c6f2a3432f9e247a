/*
 * Supplies the two signature helpers: a regex that turns each "$" followed by digits into "#X", so
 * "a/B$1$22" becomes "a/B#X#X", and an MD5 of a builder's text encoded as 32 lowercase hex
 * characters.
 */
package com.talnolio.jrebel.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class HashUtil {

  static String stripNumericSuffixes(String src) {
    return src.replaceAll("\\$\\d+", "#X");
  }
  
  private static final BouncyCastleProvider provider = new BouncyCastleProvider();
  
  static String md5Hex(StringBuilder builder) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5", provider);
      // getBytes uses the platform default charset, so non-ASCII names can give different hashes
      // on different platforms.
      digest.update(builder.toString().getBytes());
      return Hex.encodeHexString(digest.digest());
    } catch (NoSuchAlgorithmException nsae) {
      throw new IllegalStateException(nsae);
    }
  }
}
