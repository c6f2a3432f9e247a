/*
 * IllegalStateException subtype carrying only a message, so catching IllegalStateException also
 * catches it.
 */
package com.talnolio.jrebel.android.util;

public class MissingAgentException extends IllegalStateException {
  public MissingAgentException(String message) {
    super(message);
  }
}
