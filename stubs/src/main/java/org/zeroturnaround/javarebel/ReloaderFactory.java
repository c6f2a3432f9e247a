/*
 * Stand-in for the JRebel agent's API: hands out the agent's Reloader (see AgentIntegration).
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.standin.AgentIntegration;

public class ReloaderFactory {

  public static Reloader getInstance() {
    return AgentIntegration.INSTANCE;
  }
}
