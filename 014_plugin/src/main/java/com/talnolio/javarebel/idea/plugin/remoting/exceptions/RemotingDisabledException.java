/*
 * Checked exception under RemotingIllegalStateException; it can wrap an underlying cause, and
 * JRebelFacetMissing extends it.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class RemotingDisabledException extends RemotingIllegalStateException {
  public RemotingDisabledException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemotingDisabledException(String message) {
    super(message);
  }
}
