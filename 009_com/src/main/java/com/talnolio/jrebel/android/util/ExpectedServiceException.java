/*
 * Unchecked exception that only carries a message, passed straight to RuntimeException.
 */
package com.talnolio.jrebel.android.util;

public class ExpectedServiceException extends RuntimeException {
  public ExpectedServiceException(String message) {
    super(message);
  }
}
