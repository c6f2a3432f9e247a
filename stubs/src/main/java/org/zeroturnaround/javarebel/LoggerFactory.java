/*
 * Stand-in for the JRebel agent's API: hands out the agent's loggers (see AgentLogger).
 */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.standin.AgentLogger;

public class LoggerFactory {

  private static final Logger INSTANCE = new AgentLogger("JRebel");

  public static Logger getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String name) {
    return INSTANCE.productPrefix(name);
  }
}
