/*
 * Unchecked exception with only a message, not an AgentException subclass.
 */
package com.zt.jrebel.android.service.connection.error;

public class ApplicationCrashException extends RuntimeException {
  public ApplicationCrashException(String message) {
    super(message);
  }
}
