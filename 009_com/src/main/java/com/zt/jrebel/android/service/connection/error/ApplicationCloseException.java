package com.zt.jrebel.android.service.connection.error;

/**
 * Indicates that the application process either did not exit or died.
 *
 * @see #ApplicationCloseException(String)
 */
public class ApplicationCloseException extends AgentException {

  /**
   * Indicates that the application process either did not exit or died.
   */
  public ApplicationCloseException(String message) {
    // Only the message carries the cause; unlike ApplicationExitException, no exit code is kept.
    super(message);
  }
}
