package com.talnolio.jrebel.remoting.util;

/**
 * Hex form of the Remoting keys and signatures.
 */
public class IoUtil {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  public static String toHex(byte[] bytes) {
    char[] result = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      result[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
      result[2 * i + 1] = HEX[bytes[i] & 0xf];
    }
    return new String(result);
  }

  public static byte[] fromHex(String hex) {
    byte[] result = new byte[hex.length() / 2];
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return result;
  }
}
