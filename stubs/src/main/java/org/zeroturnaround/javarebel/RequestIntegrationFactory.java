/*
 * Stand-in for the JRebel agent's API: hands out the agent's RequestIntegration (see AgentIntegration).
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.standin.AgentIntegration;

public class RequestIntegrationFactory {

  public static RequestIntegration getInstance() {
    return AgentIntegration.INSTANCE;
  }
}
