package com.talnolio.jrebel.remoting.configuration;

/**
 * rebel.xml or rebel-remote.xml could not be read or is not valid.
 */
public class ConfigurationError extends RuntimeException {

  public ConfigurationError(String message) {
    super(message);
  }

  public ConfigurationError(String message, Throwable cause) {
    super(message, cause);
  }
}
