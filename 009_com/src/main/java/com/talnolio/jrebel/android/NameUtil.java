package com.talnolio.jrebel.android;

public class NameUtil {

  /** A class loader as the logs show it. */
  public static String describe(ClassLoader classLoader) {
    return classLoader == null ? "bootstrap" : classLoader.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(classLoader));
  }

  /** An internal class name as a part of a generated member name: "a/b/C" gives "a$b$C". */
  public static String toIdentifier(String internalName) {
    return internalName.replace('/', '$');
  }
}
