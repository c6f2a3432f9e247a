package org.zeroturnaround.javarebel.integration.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class SecurityController {

  /**
   * Runs the action with the agent's own permissions, whatever the caller's are.
   */
  @SuppressWarnings("removal")
  public static <T> T doWithoutSecurityManager(PrivilegedAction<T> action) {
    if (System.getSecurityManager() == null) {
      return action.run();
    }
    return AccessController.doPrivileged(action);
  }
}
