/*
 * markPotentialRedirect enters a shared MonitorUtil key that servletAdded and
 * exitPotentialRedirect both exit, and shouldRedirect returns the negation of MonitorUtil.isActive
 * for that key.
 */
package org.zeroturnaround.javarebel.integration.util;

public class ServletAddingUtil {

  private static final String SERVLET_ADDING_KEY = "SERVLET_ADDING_KEY";

  public static void servletAdded() {
    MonitorUtil.exit(SERVLET_ADDING_KEY);
  }

  public static void markPotentialRedirect() {
    MonitorUtil.enter(SERVLET_ADDING_KEY);
  }

  public static void exitPotentialRedirect() {
    MonitorUtil.exit(SERVLET_ADDING_KEY);
  }

  public static boolean shouldRedirect() {
    return !MonitorUtil.isActive(SERVLET_ADDING_KEY);
  }

}
