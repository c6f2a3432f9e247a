/*
 * Stand-in for the JRebel agent's API: hands out the agent's Integration (see AgentIntegration).
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.standin.AgentIntegration;

public class IntegrationFactory {

  public static Integration getInstance() {
    return AgentIntegration.INSTANCE;
  }
}
