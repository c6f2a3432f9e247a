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

  /** The suffix of a package's selector name: "$" and the class's package as an identifier ("a/b/C" gives "$a$b"). */
  public static String packageSuffix(String internalName) {
    int slash = internalName.lastIndexOf('/');
    return "$" + (slash < 0 ? "" : toIdentifier(internalName.substring(0, slash)));
  }
}
