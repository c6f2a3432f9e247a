package com.talnolio.javarebel;

import java.io.IOException;
import java.util.UUID;

/**
 * Base64 coding, random bytes and installation ids of the licensing client (over {@link ObjectCodec}).
 */
public final class ActivationKeyCodec {

  public static byte[] decode(String str) {
    return ObjectCodec.decodeBase64(str);
  }

  public static byte[] decodeBase64(String str) {
    return ObjectCodec.decodeBase64(str);
  }

  public static String encode(byte[] bytes) {
    return ObjectCodec.encodeBase64(bytes);
  }

  public static byte[] randomBytes(int length) {
    return ObjectCodec.randomBytes(length);
  }

  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    return ObjectCodec.deserialize(bytes);
  }

  /** A new installation GUID. */
  public static String generateGuid() {
    return UUID.randomUUID().toString();
  }

  /** A new GUID for an activation under a changed e-mail. */
  public static String getActivationEmail() {
    return generateGuid();
  }
}
