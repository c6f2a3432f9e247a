package org.zeroturnaround.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Hex, gzip, SHA-1 and MD5 helpers for the bytes the client sends and receives. */
public class IoUtil {

  public static String encodeHex(byte[] data) {
    return HexFormat.of().formatHex(data);
  }

  public static byte[] decodeHex(String hex) {
    return HexFormat.of().parseHex(hex);
  }

  public static byte[] encodeGzip(byte[] data) throws IOException {
    return encodeGzip(new ByteArrayInputStream(data));
  }

  public static byte[] encodeGzip(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      in.transferTo(gzip);
    }
    return bytes.toByteArray();
  }

  public static byte[] decodeGzip(byte[] data) throws IOException {
    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
      return in.readAllBytes();
    }
  }

  /** The SHA-1 of the text's UTF-8 bytes, in hex. */
  public static String getSha1(String text) {
    return encodeHex(digest("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
  }

  /** The MD5 of the stream's contents, in hex (as the remoting server lists its files); the stream is closed. */
  public static String getHashAndClose(InputStream in) throws IOException {
    MessageDigest digest = digest("MD5");
    try (InputStream stream = in) {
      byte[] buffer = new byte[8192];
      for (int n; (n = stream.read(buffer)) != -1; ) {
        digest.update(buffer, 0, n);
      }
    }
    return encodeHex(digest.digest());
  }

  private static MessageDigest digest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
