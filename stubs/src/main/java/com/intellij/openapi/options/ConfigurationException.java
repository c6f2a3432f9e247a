package com.intellij.openapi.options;

/** Stand-in for IntelliJ IDEA's ConfigurationException. */
public class ConfigurationException extends Exception {
  public ConfigurationException(String message) {
    super(message);
  }
}
