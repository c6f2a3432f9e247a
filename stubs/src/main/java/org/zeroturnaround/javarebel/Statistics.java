/*
 * Stand-in for the JRebel agent's API: the agent's statistics of the redeploys that reloading saved.
 */
package org.zeroturnaround.javarebel;

public interface Statistics {

  /** When the first class reload (a saved redeploy) happened, in ms since the epoch; 0 when none has. */
  long getFirstSavedRedeploy();
}
