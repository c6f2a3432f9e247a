/*
 * Static helpers for Base64 conversion, secure random bytes and tokens, and Java object
 * deserialization. At class load it looks up ObjectInputStream.setObjectInputFilter by reflection
 * and, when the Config class is present, builds a filter from the pattern "*" through
 * ObjectInputFilter.Config.createFilter. deserializeStream installs that filter on each stream
 * before reading; when the method is not found, the filter step is skipped.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

/**
 * Base64, random data and object deserialization helpers.
 */
public final class ObjectCodec {

  private static final Random random = new SecureRandom();
  private static final Method setObjectInputFilterMethod = findSetObjectInputFilterMethod();
  /**
   * Computed after the method lookup because static initializers run in textual order; it stays
   * null when no filter method was found.
   */
  private static final Object[] filterArgs = setObjectInputFilterMethod != null ? createFilterArgs() : null;

  private static final Method findSetObjectInputFilterMethod() {
    for (Method m : ObjectInputStream.class.getDeclaredMethods()) {
      if ("setObjectInputFilter".equals(m.getName())) {
        return m;
      }
    }
    return null;
  }

  private static final Object[] createFilterArgs() {
    try {
      Class<?> configClass = Class.forName("java.io.ObjectInputFilter$Config");

      Method createFilterMethod = configClass.getDeclaredMethod("createFilter", String.class);

      // createFilter is static, so the receiver passed to invoke is null.
      Object objectFilter = createFilterMethod.invoke(null, "*");

      return new Object[]{objectFilter};
    } catch (Exception e) {
      // probably Java8
      return null;
    }
  }

  public static String encodeBase64(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    // Uses the standard Base64 alphabet with padding; a null input gives null rather than an
    // exception.
    return Base64.getEncoder().encodeToString(bytes);
  }

  public static byte[] decodeBase64(String str) {
    if (str == null) {
      return null;
    }
    // The string is read as UTF-8 bytes, and malformed Base64 makes the decoder throw
    // IllegalArgumentException.
    return Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8));
  }

  public static byte[] randomBytes(int length) {
    byte[] bytes = new byte[length];
    random.nextBytes(bytes);
    return bytes;
  }

  public static String randomToken() {
    // 32 random bytes encode to 44 characters: 32/3 rounds up to 11 groups of four characters, the
    // last group padded with one '='.
    return encodeBase64(randomBytes(32));
  }

  private static String bytesToString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (int i = 0; i < bytes.length; i++) {
      sb.append(bytes[i]);
      if (i + 1 < bytes.length) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }


  @SuppressWarnings("unchecked")
  public static <T> T deserialize(byte[] serializedObject) throws IOException, ClassNotFoundException {
    ByteArrayInputStream bais = new ByteArrayInputStream(serializedObject);
    return deserializeStream(bais);
  }

  public static <T> T deserializeStream(InputStream stream) throws IOException, ClassNotFoundException {
    try (ObjectInputStream os = new ObjectInputStream(stream)) {

      if (setObjectInputFilterMethod != null) {
        // Installed before readObject, because a stream accepts a filter only before any object
        // has been read.
        setObjectInputFilterMethod.invoke(os, filterArgs);
      }

      T obj;
      // An unchecked cast, so a type mismatch shows up as a ClassCastException at the caller's
      // assignment, not here.
      obj = (T) os.readObject();

      return obj;
    } catch (IllegalAccessException e) {
      // Reflection failures are wrapped as unchecked exceptions so the method keeps its
      // IOException and ClassNotFoundException signature.
      throw new RuntimeException(e);
    } catch (IllegalArgumentException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        // The caller's stream is closed here even when the ObjectInputStream constructor fails
        // before try-with-resources has a resource to close.
        stream.close();
      } catch (IOException ioe) {
        // ignore
      }
    }
  }

}
