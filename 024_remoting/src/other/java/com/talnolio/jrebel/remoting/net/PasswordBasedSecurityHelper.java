/*
 * Derives an AES-256 key and a separate HMAC key from one password and a fresh random salt, using
 * PKCS#12 key derivation over SHA-256 with 50000 iterations, and computes hex HMAC-SHA256 tags.
 * generateAESCipher must run first, because it is the only place that sets the salt and MAC key
 * read by getSalt and getMacKey. Each call replaces both.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.crypto.AESCipher;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.PBEParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA256Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.macs.HMac;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.bundled.org.bouncycastle.util.Arrays;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class PasswordBasedSecurityHelper {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PasswordBasedSecurityHelper.class);

  public static final int KDF_ITER_COUNT = 50000;

  private final String password;

  private byte[] salt;
  private KeyParameter macKey;

  public PasswordBasedSecurityHelper(String password) {
    this.password = password;
  }

  /**
   * Generates AES cipher and HMAC key derived from the password using the PKCS#12 key derivation.
   */
  public AESCipher generateAESCipher() {
    SHA256Digest digest = new SHA256Digest();
    // getByteLength is the digest's block length, 64 bytes for SHA-256, so the salt is 64 bytes.
    salt = new byte[digest.getByteLength()];
    try {
      SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
    } catch (NoSuchAlgorithmException e) {
      new Random().nextBytes(salt);
    }

    PKCS12ParametersGenerator pGen = new PKCS12ParametersGenerator(digest);
    // PKCS12PasswordToBytes encodes the password as big-endian UTF-16 followed by two zero bytes,
    // as PKCS#12 requires.
    pGen.init(
      PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()),
      salt,
      KDF_ITER_COUNT
    );

    SHA256Digest macDigest = new SHA256Digest();
    long startMacKey = System.currentTimeMillis();
    // 512 bits (a 64-byte block length times 8); PKCS#12 uses a different purpose ID for MAC
    // material than for key material, so this key differs from the AES key drawn from the same
    // generator.
    macKey = (KeyParameter) pGen.generateDerivedMacParameters(macDigest.getByteLength() * 8);
    long endMacKey = System.currentTimeMillis();

    log.debug("MAC key generation took " + (endMacKey - startMacKey) + " ms");

    KeyParameter keyParameter = (KeyParameter) pGen.generateDerivedParameters(256); // AES-256
    return new AESCipher(keyParameter.getKey());
  }

  public String getSalt() {
    // 128 hex characters, since the salt is 64 bytes, once generateAESCipher has run.
    return Hex.toHexString(salt);
  }

  public KeyParameter getMacKey() {
    return macKey;
  }

  public String generateHMAC(byte[] message1, byte[] message2, KeyParameter keyParameter) throws IOException {
    // A null second part is treated as empty, so the tag then covers message1 alone.
    if (message2 == null) {
      message2 = new byte[0];
    }

    byte[] combinedMessage = Arrays.concatenate(message1, message2);

    SHA256Digest digest = new SHA256Digest();
    HMac hMac = new HMac(digest);

    hMac.init(keyParameter);
    hMac.update(combinedMessage, 0, combinedMessage.length);

    byte[] hMacOutput = new byte[hMac.getMacSize()];
    hMac.doFinal(hMacOutput, 0);
    // HMAC-SHA256 yields 32 bytes, so the result is 64 hex characters.
    return Hex.toHexString(hMacOutput);
  }

}
