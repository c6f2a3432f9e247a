/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS5Padding under one fixed key, and produces
 * random 32-byte keys and 16-byte IVs. encrypt draws a fresh IV on each call and writes it in
 * front of the ciphertext. decrypt reads the first 16 bytes back as that IV, so it only accepts
 * output of encrypt made with the same key.
 */
package com.talnolio.jrebel.remoting.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
  public static final int KEY_SIZE = 32;
  private static final int IV_SIZE = 16;
  private static final SecureRandom secureRandom = new SecureRandom();

  public static byte[] generateKey() {
    byte[] buf = new byte[KEY_SIZE];
    secureRandom.nextBytes(buf);
    return buf;
  }

  public static byte[] generateIV() {
    byte[] buf = new byte[IV_SIZE];
    secureRandom.nextBytes(buf);
    return buf;
  }

  private final byte[] key;

  public AESCipher(byte[] key) {
    // The key is cloned, so later changes to the caller's array do not alter this cipher.
    this.key = key.clone();
  }

  /**
   * Encrypt and add IV (prepended to the encrypted data)
   */
  public byte[] encrypt(byte[] msg) {
    try {
      byte[] iv = generateIV();
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), ivSpec);
      // PKCS5 padding rounds up to the next whole 16-byte block, so a 20-byte message gives 32
      // bytes and a 16-byte message also gives 32; with the IV the result is 48 bytes.
      byte[] encrypted = cipher.doFinal(msg);
      // IV is prepended to the encrypted data
      byte[] buf = new byte[iv.length + encrypted.length];
      System.arraycopy(iv, 0, buf, 0, iv.length);
      System.arraycopy(encrypted, 0, buf, iv.length, encrypted.length);
      return buf;
    } catch (GeneralSecurityException ex) {
      throw new RuntimeException(ex);
    }
  }

  public byte[] decrypt(byte[] buf) {
    try {
      // IV is prepended to the encrypted data
      byte[] iv = Arrays.copyOfRange(buf, 0, IV_SIZE);
      byte[] data = Arrays.copyOfRange(buf, IV_SIZE, buf.length);
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivSpec);
      return cipher.doFinal(data);
    } catch (GeneralSecurityException ex) {
      // Checked crypto failures, such as bad padding on decrypt, are rethrown unchecked.
      throw new RuntimeException(ex);
    }
  }
}
