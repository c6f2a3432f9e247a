package com.intellij.execution.configurations;

/** Stand-in for IntelliJ IDEA's RuntimeConfigurationWarning. */
public class RuntimeConfigurationWarning extends RuntimeConfigurationException {
  public RuntimeConfigurationWarning(String message) {
    super(message);
  }
}
