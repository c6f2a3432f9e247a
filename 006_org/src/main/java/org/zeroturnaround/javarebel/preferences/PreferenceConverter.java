package org.zeroturnaround.javarebel.preferences;

import java.nio.charset.StandardCharsets;

/** Encodes preference values as UTF-8 text; {@code null} stands for no value. */
class PreferenceConverter {

  static byte[] encodeString(String value) {
    return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
  }

  static String decodeString(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  static byte[] encodeLong(long value) {
    return encodeString(Long.toString(value));
  }

  static Long decodeLong(byte[] bytes) {
    try {
      return bytes == null ? null : Long.valueOf(decodeString(bytes).trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  static byte[] encodeInt(int value) {
    return encodeString(Integer.toString(value));
  }

  static Integer decodeInt(byte[] bytes) {
    try {
      return bytes == null ? null : Integer.valueOf(decodeString(bytes).trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  static byte[] encodeBool(boolean value) {
    return encodeString(Boolean.toString(value));
  }

  static Boolean decodeBool(byte[] bytes) {
    return bytes == null ? null : Boolean.valueOf(decodeString(bytes).trim());
  }
}
