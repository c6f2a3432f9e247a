/*
 * Checked exception under RemotingIllegalStateException, thrown with either a fixed default
 * message or one supplied by the caller.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class NothingToSynchronizeException extends RemotingIllegalStateException {
  /**
   * Uses the fixed message so callers without extra detail still produce a readable error.
   */
  public NothingToSynchronizeException() {
    super("No changes detected in module files.");
  }

  public NothingToSynchronizeException(String message) {
    super(message);
  }
}
