/*
 * Checked exception under RemotingIllegalStateException with an optional custom message; the
 * no-argument constructor supplies a fixed text.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class RemotingEngineCantBeStartedException extends RemotingIllegalStateException {
  public RemotingEngineCantBeStartedException() {
    super("Remoting Can't be started.");
  }

  public RemotingEngineCantBeStartedException(String message) {
    super(message);
  }
}
