package com.talnolio.jrebel.ide.jdev.config.util;

/**
 * The external JRebel agent chosen in the preferences can't be used.
 */
public class InvalidExternalAgentException extends Exception {

  public InvalidExternalAgentException(String message, Throwable cause) {
    super(message, cause);
  }
}
