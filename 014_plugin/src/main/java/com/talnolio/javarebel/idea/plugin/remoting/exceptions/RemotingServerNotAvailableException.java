/*
 * Checked exception under RemotingIllegalStateException that keeps an optional underlying cause,
 * so the original failure stays in the stack trace.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class RemotingServerNotAvailableException extends RemotingIllegalStateException {
  public RemotingServerNotAvailableException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemotingServerNotAvailableException(String message) {
    super(message);
  }
}
