/*
 * Stand-in for the JRebel agent's API: hands out the agent's RebelXmlIntegration (see RebelXml).
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.standin.RebelXml;

public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegration INSTANCE = new RebelXml();

  public static RebelXmlIntegration getInstance() {
    return INSTANCE;
  }
}
