/*
 * Root of this exception family; because it extends Exception, every subtype is checked and must
 * be declared or caught.
 */
package com.talnolio.javarebel.idea.plugin.remoting.exceptions;

public class RemotingIllegalStateException extends Exception {
  public RemotingIllegalStateException(String message, Throwable cause) {
    super(message, cause);
  }

  public RemotingIllegalStateException(String message) {
    super(message);
  }
}
