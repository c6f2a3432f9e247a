/*
 * Derives an AES cipher and an HMAC key from a password using the PKCS#12 key derivation over
 * SHA-256, with a fresh random salt on each generateAESCipher call. The salt and MAC key are kept
 * as state, so getSalt() and getMacKey() return the values from the most recent generateAESCipher
 * call and need that call first. generateHmac computes HMAC-SHA256 over two buffers and returns it
 * as hex.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.crypto.AESCipher;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.PBEParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA256Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.macs.HMac;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.bundled.org.bouncycastle.util.Arrays;
import org.zeroturnaround.bundled.org.bouncycastle.util.encoders.Hex;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Helper for password-based cipher generation
 */
public final class PasswordBasedSecurityHelper {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PasswordBasedSecurityHelper.class);

  /**
   * Number of derivation iterations passed to the generator for both keys.
   */
  public static final int KDF_ITER_COUNT = 50000;

  private final String password;

  private byte[] salt;

  private KeyParameter macKey;

  public PasswordBasedSecurityHelper(String password) {
    this.password = password;
  }

  @NotNull
  public AESCipher generateAESCipher() {
    SHA256Digest digest = new SHA256Digest();
    // The salt length equals the SHA-256 digest size, 32 bytes.
    salt = new byte[digest.getByteLength()];

    try {
      SecureRandom rnd = SecureRandom.getInstance("SHA1PRNG");
      rnd.nextBytes(salt);
    } catch (NoSuchAlgorithmException e) {
      // Used only when the SHA1PRNG algorithm is unavailable.
      Random rnd = new Random();
      rnd.nextBytes(salt);
    }
    PKCS12ParametersGenerator pGen = new PKCS12ParametersGenerator(digest);
    pGen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()),
      salt, KDF_ITER_COUNT);

    SHA256Digest digest2 = new SHA256Digest();
    long start = System.currentTimeMillis();
    // 8 × 32 = 256-bit MAC key. It is timed because running the 50000 iterations is the slow step.
    macKey = (KeyParameter) pGen.generateDerivedMacParameters(8 * digest2.getByteLength());
    long duration = System.currentTimeMillis() - start;
    log.debug("MAC key generation took " + duration + " ms");

    // PKCS#12 derives the cipher key and MAC key with different purpose IDs, so this 256-bit AES
    // key differs from macKey even with the same password and salt.
    KeyParameter aesKey = (KeyParameter) pGen.generateDerivedParameters(256);
    return new AESCipher(aesKey.getKey());
  }

  @NotNull
  public String getSalt() {
    // A 32-byte salt becomes 64 hex characters.
    return Hex.toHexString(this.salt);
  }

  @NotNull
  public KeyParameter getMacKey() {
    return macKey;
  }

  @NotNull
  public String generateHmac(byte[] firstBuffer, byte[] secondBuffer, KeyParameter macKey) {
    // A null second buffer counts as empty, so the MAC covers only the first buffer.
    if (secondBuffer == null) {
      secondBuffer = new byte[0];
    }
    byte[] data = Arrays.concatenate(firstBuffer, secondBuffer);

    SHA256Digest digest = new SHA256Digest();
    HMac hmac = new HMac(digest);
    hmac.init(macKey);

    hmac.update(data, 0, data.length);
    // HMAC-SHA256 output is 32 bytes, giving a 64-character hex string.
    byte[] out = new byte[hmac.getMacSize()];
    hmac.doFinal(out, 0);

    return Hex.toHexString(out);
  }
}
