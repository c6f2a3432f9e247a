/*
 * Unchecked exception with only a message, outside AgentException's hierarchy.
 */
package com.zt.jrebel.android.service.connection.error;

public class AgentCrashException extends RuntimeException {
  public AgentCrashException(String message) {
    super(message);
  }
}
