/*
 * AgentException that also exposes the application's exit code as a public final field.
 */
package com.zt.jrebel.android.service.connection.error;

public class ApplicationExitException extends AgentException {

  /**
   * Exit code of the application.
   */
  public final int exitCode;

  public ApplicationExitException(String message, int exitCode) {
    super(message);
    this.exitCode = exitCode;
  }
}
