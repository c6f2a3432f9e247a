/*
 * Checks once, when the class loads, whether the web facet class can be loaded, and caches that
 * answer for callers.
 */
package com.talnolio.javarebel.idea.plugin.javaee;

public class JavaeeUtils {

  private static boolean JAVAEE_PRESENT = false;

  static {
    try {
      Class.forName("com.intellij.javaee.web.facet.WebFacet");
      JAVAEE_PRESENT = true;
    } catch (ClassNotFoundException e) {
    }
  }

  public static boolean isJavaeePresent() {
    return JAVAEE_PRESENT;
  }
}
