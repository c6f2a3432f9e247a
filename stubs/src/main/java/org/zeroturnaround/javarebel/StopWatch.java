/*
 * Stand-in for the JRebel agent's API: times an operation for the agent's performance log.
 */
package org.zeroturnaround.javarebel;

public interface StopWatch {

  void stop();
}
