package org.zeroturnaround.javarebel.integration.util;

/**
 * Small helpers for log messages and class loaders.
 */
public class MiscUtil {

  /**
   * @return the class name and identity hash code of the object, as Object.toString() would give them
   */
  public static String identityToString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /**
   * @return the object's own toString(), or its identity when that fails
   */
  public static String dumpToString(Object o) {
    try {
      return String.valueOf(o);
    } catch (RuntimeException e) {
      return identityToString(o);
    }
  }

  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  public static void setContextClassLoader(ClassLoader cl) {
    Thread.currentThread().setContextClassLoader(cl);
  }

  public static ClassLoader getSystemClassLoader() {
    return ClassLoader.getSystemClassLoader();
  }
}
