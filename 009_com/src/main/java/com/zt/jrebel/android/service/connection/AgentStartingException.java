/*
 * Signals that the app process runs but the agent has not reported yet.
 */
package com.zt.jrebel.android.service.connection;

public class AgentStartingException extends IllegalApplicationStateException {
  public AgentStartingException(String message) {
    super(message);
  }
}
