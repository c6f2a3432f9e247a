/*
 * Stand-in for the JRebel agent's API: hands out the agent's ResourceIntegration (see AgentIntegration).
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.standin.AgentIntegration;

public class ResourceIntegrationFactory {

  public static ResourceIntegration getInstance() {
    return AgentIntegration.INSTANCE;
  }
}
