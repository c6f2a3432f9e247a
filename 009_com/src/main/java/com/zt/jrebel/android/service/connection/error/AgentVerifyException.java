package com.zt.jrebel.android.service.connection.error;

/**
 * The summary becomes the message, and the full report is kept in detail.
 */
public class AgentVerifyException extends AgentException {

  /**
   * Formatted error report from the agent.
   */
  public final String detail;

  /**
   * @param message Error summary.
   * @param detail  Error details.
   */
  public AgentVerifyException(String message, String detail) {
    super(message);
    this.detail = detail;
  }
}
