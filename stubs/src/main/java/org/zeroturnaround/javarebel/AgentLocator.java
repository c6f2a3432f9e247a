/*
 * Stand-in for the JRebel SDK's API: where the agent's jar is.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface AgentLocator {

  /** The agent's jar, or null when the agent is not loaded from a jar. */
  File getRebelJarPath();
}
