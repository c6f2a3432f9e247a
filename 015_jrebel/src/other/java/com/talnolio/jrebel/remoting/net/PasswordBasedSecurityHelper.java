/*
 * Derives a 256-bit AES key and a 256-bit HMAC-SHA256 key from a password, using the PKCS#12
 * SHA-256 generator and a fresh random salt. It also computes hex HMACs over an IV plus
 * ciphertext. generateAESCipher must run first, because it stores the salt and MAC key that
 * getSalt and getMacKey return. Each call replaces both values.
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

/**
 * A security helper class that generates a AESCipher and HMAC key from given password. 
 *
 */
public final class PasswordBasedSecurityHelper {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PasswordBasedSecurityHelper.class);

  /**
   * Iteration count given to the PKCS#12 generator; both derived keys use it.
   */
  public static final int KDF_ITER_COUNT = 50000;

  private final String password;

  private byte[] salt;

  private KeyParameter macKey;

  public PasswordBasedSecurityHelper(String password) {
    this.password = password;
  }

  public AESCipher generateAESCipher() {
    SHA256Digest digest = new SHA256Digest();
    PKCS12ParametersGenerator pGen = new PKCS12ParametersGenerator(digest);

    // The salt length equals the SHA-256 output size, which is 32 bytes.
    salt = new byte[digest.getByteLength()];
    try {
      SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
    } catch (NoSuchAlgorithmException e) {
      // Reached only when the SHA1PRNG algorithm is unavailable.
      new Random().nextBytes(salt);
    }

    pGen.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), salt, KDF_ITER_COUNT);

    SHA256Digest macDigest = new SHA256Digest();
    long beginTs = System.currentTimeMillis();
    // Requests 32 bytes times 8, a 256-bit MAC key. The timing around it measures only this
    // derivation.
    KeyParameter macKeyParam = (KeyParameter) pGen.generateDerivedMacParameters(macDigest.getByteLength() * 8);

    long time = System.currentTimeMillis() - beginTs;
    log.debug("MAC key generation took " + time + " ms");

    this.macKey = macKeyParam;


    // Comes from the same password, salt and iteration count as the MAC key, so those three inputs
    // fix both keys.
    KeyParameter keyParam = (KeyParameter) pGen.generateDerivedParameters(256); // 256-bit AES

    return new AESCipher(keyParam.getKey());
  }

  public String getSalt() {
    return Hex.toHexString(salt);
  }

  public KeyParameter getMacKey() {
    return this.macKey;
  }

  /**
   * Computes HMAC-SHA256 over iv followed by encryptedData, treating null data as empty, and
   * returns 64 hex characters. It uses only the key passed in, not the stored macKey.
   */
  public String generateHmac(byte[] iv, byte[] encryptedData, KeyParameter macKeyParam) throws IOException {
    if (encryptedData == null) encryptedData = new byte[0];
    byte[] bres = Arrays.concatenate(iv, encryptedData);

    SHA256Digest digest = new SHA256Digest();
    HMac hmac = new HMac(digest);
    hmac.init(macKeyParam);
    hmac.update(bres, 0, bres.length);
    byte[] hmacOut = new byte[hmac.getMacSize()];
    hmac.doFinal(hmacOut, 0);
    return Hex.toHexString(hmacOut);
  }

}
