/*
 * Stand-in for the JRebel agent's API: hands out the agent's Statistics (see AgentIntegration).
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.standin.AgentIntegration;

public class StatisticsFactory {

  public static Statistics getInstance() {
    return AgentIntegration.INSTANCE;
  }
}
