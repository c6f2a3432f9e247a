package com.talnolio.jrebel.conf.util;

import org.apache.commons.lang.StringUtils;

/**
 * Checks of package names entered by the user.
 */
public class PackageUtil {

  /**
   * @return the name trimmed and without a trailing wildcard (e.g. "org.sample.*" gives "org.sample")
   */
  public static String fixPackageName(String value) {
    return StringUtils.removeEnd(StringUtils.trimToEmpty(value), ".*");
  }

  public static boolean hasValidPackageStartAndEnd(String value) {
    return !value.startsWith(".") && !value.endsWith(".");
  }

  /**
   * @return the first part of the package name that is not a Java identifier, or null if all are
   */
  public static String getInvalidJavaIdentifierFromPackageName(String value) {
    String[] names = StringUtils.splitPreserveAllTokens(value, '.');
    for (int i = 0; i < names.length; i++) {
      if (!isJavaIdentifier(names[i])) {
        return names[i];
      }
    }
    return null;
  }

  private static boolean isJavaIdentifier(String name) {
    if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
      return false;
    }
    for (int i = 1; i < name.length(); i++) {
      if (!Character.isJavaIdentifierPart(name.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
