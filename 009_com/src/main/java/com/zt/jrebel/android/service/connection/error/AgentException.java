/*
 * Unchecked base type that some subclasses extend with an exit code or details.
 */
package com.zt.jrebel.android.service.connection.error;

public class AgentException extends RuntimeException {

  public AgentException(String message) {
    super(message);
  }
}
