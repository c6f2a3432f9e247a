package com.zt.jrebel.android.service.connection;

/**
 * States that is cause for suspension and requires user intervention.
 */
public class IllegalApplicationStateException extends IllegalStateException {
  /**
   * This is unchecked, so it leaves connect without a throws clause.
   */
  public IllegalApplicationStateException(String message) {
    super(message);
  }
}
