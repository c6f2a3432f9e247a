package com.talnolio.jrebel.android.studio;

/**
 * A failure the user can act on: its message is shown as it is.
 */
public class ExpectedStudioException extends RuntimeException {
  public ExpectedStudioException(String message) {
    super(message);
  }
}
