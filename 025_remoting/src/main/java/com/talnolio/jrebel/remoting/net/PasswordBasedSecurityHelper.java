/*
 * Derives an AES key and an HMAC-SHA256 key from a password and a fresh random salt, then uses
 * them to seal request headers and authenticate bodies. The constructor runs the key derivation
 * twice, with different diversifier bytes and lengths, so the two keys differ even though they
 * share the password and salt. encryptHeaders serializes a header map, encrypts it with the AES
 * cipher and returns a replacement map. That map carries the hex ciphertext, the salt and a MAC
 * over the ciphertext plus an optional body. decryptHeaders reverses the encryption and
 * deserializes through a stream limited to a few map classes and strings.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.crypto.AESCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.zeroturnaround.common.util.IoUtil;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class PasswordBasedSecurityHelper {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(PasswordBasedSecurityHelper.class);

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(PasswordBasedSecurityHelper.class);

  // the salt can go to the client
  // the password can not
  private final String salt;

  /**
   * One generator is shared by all instances and only supplies salts.
   */
  private static final SecureRandom rng = new SecureRandom();

  /**
   * Keyed with the 32-byte single-block derivation; callers also use it to encrypt request bodies,
   * so headers and bodies share one key.
   */
  private final AESCipher cipher;

  // number of hash rounds in the key derivation
  public static final int KDF_ITER_COUNT = 50000;

  /**
   * 64 bytes from the two-block derivation with diversifier byte 3.
   */
  private final byte[] hmacKey;

  // classes that may appear in a serialized header map
  private static final Set<String> HEADER_CLASSES = new HashSet<String>(Arrays.asList(
      "java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap", "java.lang.String"));

  /**
   * Each instance draws a new 64-byte salt, so two helpers built from the same password hold
   * different keys. Construction runs three chains of 50,000 SHA-256 digests, and a derivation
   * failure is rethrown unchecked as ERR_UNKNOWN.
   */
  public PasswordBasedSecurityHelper(String password) {
    byte[] salt = new byte[64];
    rng.nextBytes(salt);
    // The hex form is what goes out in the x-rebel-salt header.
    this.salt = IoUtil.encodeHex(salt);

    try {
      cipher = new AESCipher(generateDerivedKey(password, salt, 1));
      hmacKey = generateDerivedKey(password, salt, 2);
    } catch (GeneralSecurityException e) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN, e);
    }
  }

  public AESCipher getCipher() {
    return cipher;
  }

  /**
   * Expects hex of the AES ciphertext of a serialized map, as produced by the private
   * encryptHeaders. Any failure, such as bad hex, a wrong key, a disallowed class or a non-map
   * object, is logged and rethrown as IO_EXCEPTION.
   */
  public Map<String, String> decryptHeaders(String hex) {
    try {
      byte[] data = IoUtil.decodeHex(hex);
      data = getCipher().decrypt(data);
      final ObjectInputStream objectInputStream = headerInputStream(new ByteArrayInputStream(data));
      @SuppressWarnings("unchecked") Map<String, String> result = (Map<String, String>) objectInputStream.readObject();
      objectInputStream.close();
      return result;
    } catch (Exception e) {
      consoleLog.error("Failed to decrypt headers: " + e.getMessage());
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, e);
    }
  }

  /**
   * Rejects every class whose name is not in HEADER_CLASSES before it is loaded, and every dynamic
   * proxy, so only those map types and strings can be rebuilt.
   */
  private static ObjectInputStream headerInputStream(InputStream in) throws IOException {
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!HEADER_CLASSES.contains(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unexpected class in headers");
        }
        return super.resolveClass(desc);
      }

      @Override
      protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("Unexpected proxy class in headers");
      }
    };
  }

  /**
   * Returns a new map rather than the input: the caller's headers travel only inside the
   * x-rebel-headers ciphertext. The MAC covers the encrypted header bytes followed by
   * dataToEncrypt when that is non-null, so it depends on both. A null uuid leaves out
   * x-rebel-request and x-rebel-id.
   */
  public Map<String, String> encryptHeaders(String uuid, Map<String, String> headers, byte[] dataToEncrypt) throws IOException {
    Map<String, String> result = new HashMap<String, String>();

    byte[] data = encryptHeaders(headers);

    try {
      Mac hmac = Mac.getInstance("HmacSHA256");
      hmac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
      hmac.update(data);
      if (dataToEncrypt != null) {
        hmac.update(dataToEncrypt);
      }
      byte[] mac = hmac.doFinal();
      String hex = IoUtil.encodeHex(mac);

      result.put("x-rebel-mac", hex);

    } catch (GeneralSecurityException e) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN, "Hmac is invalid", e);
    }

    if (uuid != null) {
      result.put("x-rebel-request", "true");
      result.put("x-rebel-id", uuid);
    }
    result.put("x-rebel-salt", salt);
    result.put("x-rebel-headers", IoUtil.encodeHex(data));
    return result;

  }

  private byte[] encryptHeaders(Map<String, String> headers) throws IOException {
    byte[] data;
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Closing the object stream before os is read flushes any bytes it still buffers.
    try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(os)) {
      objectOutputStream.writeObject(headers);
    }
    data = os.toByteArray();
    log.debug("serialized headers {}", IoUtil.encodeHex(data));

    return getCipher().encrypt(data);
  }

  private byte[] generateDerivedKey(String password, byte[] salt, int blocks) throws GeneralSecurityException {
    MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
    int l = sha256.getDigestLength();
    // SHA-256 gives l = 32, so inputs are laid out in 64-byte blocks.
    int bsize = 2 * l;

    byte[] key = new byte[blocks * l];

    byte[] idQ = new byte[bsize];
    Arrays.fill(idQ, blocks == 1 ? (byte) 1 : 3);

    // UTF-16BE of the password followed by two zero bytes; "ab" gives 4 bytes plus 2, which is 6.
    byte[] passwordChars = new byte[password.length() * 2 + 2];
    System.arraycopy(password.getBytes(StandardCharsets.UTF_16BE), 0, passwordChars, 0, passwordChars.length - 2);

    int ii;
    // ii ends as the number of 64-byte blocks needed to cover the salt: 64 salt bytes give ii = 1,
    // so s is 64 bytes.
    for (ii = 0; bsize * ii < salt.length; ii++) {
      // round up to a whole number of blocks
    }
    byte[] s = new byte[bsize * ii];
    fill(salt, s, 0, s.length);

    // A 6-byte passwordChars gives ii = 1, so p is 64 bytes holding those bytes repeated, with the
    // last copy cut to 4 bytes. Since passwordChars has at least 2 bytes, p always gets at least
    // one block.
    for (ii = 0; bsize * ii < passwordChars.length; ii++) {
      // round up to a whole number of blocks
    }
    byte[] p = new byte[bsize * ii];
    fill(passwordChars, p, 0, p.length);

    // I = s || p, which is 128 bytes for any password of up to 31 chars.
    byte[] I = new byte[s.length + p.length];
    fill(s, I, 0, s.length);
    fill(p, I, s.length, I.length);

    for (int i = 1; i <= blocks; i++) {

      sha256.update(idQ, 0, bsize);
      sha256.update(I, 0, I.length);
      byte[] A = sha256.digest();

      // Starts at 1 because the first digest is taken above, giving exactly KDF_ITER_COUNT digests
      // per block.
      for (int j = 1; j < KDF_ITER_COUNT; j++) {
        A = sha256.digest(A);
      }

      System.arraycopy(A, 0, key, (i - 1) * l, l);
      if (i == blocks) {
        break;
      }

      // B is A repeated to 64 bytes, prefixed with 1 so BigInteger reads it as positive.
      byte[] B = new byte[bsize + 1];
      B[0] = 1;
      fill(A, B, 1, B.length);

      BigInteger b1 = new BigInteger(B).add(BigInteger.ONE);
      for (int j = 0; I.length != 0 && j < I.length; j += bsize) {
        byte x[] = new BigInteger(Arrays.copyOfRange(I, j, j + bsize)).add(b1).toByteArray();
        System.arraycopy(x, x.length - bsize, I, j, bsize);
      }
    }

    return key;
  }

  /**
   * Copies src repeatedly into dst from index srcPos up to, but not including, dstPos, truncating
   * the last copy; srcPos and dstPos are both indexes into dst. Example: a 32-byte src over 1..65
   * lands whole at 1 and at 33. src must be non-empty, otherwise the loop never advances.
   */
  private static void fill(byte[] src, byte[] dst, int srcPos, int dstPos) {
    int r = srcPos;
    for (; r < dstPos - src.length; r += src.length) {
      System.arraycopy(src, 0, dst, r, src.length);
    }
    System.arraycopy(src, 0, dst, r, dstPos - r);
  }
}
