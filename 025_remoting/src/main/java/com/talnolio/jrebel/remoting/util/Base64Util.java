/*
 * Converts text and bytes to and from standard Base64, encoding text as UTF-8 first; a null byte
 * array or a null string to decode yields null.
 */
package com.talnolio.jrebel.remoting.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes and decodes base64 content.
 */
public class Base64Util {

  public static String encode(String content) {
    // A null string fails at getBytes before the null check in encode(byte[]) is reached.
    return encode(content.getBytes(StandardCharsets.UTF_8));
  }

  public static String encode(byte[] content) {
    if (content == null) {
      return null;
    }
    return Base64.getEncoder().encodeToString(content);
  }

  public static byte[] decode(String content) {
    if (content == null) {
      return null;
    }
    return Base64.getDecoder().decode(content.getBytes());
  }
}
