package com.intellij.execution.configurations;

import com.intellij.openapi.options.ConfigurationException;

/** Stand-in for IntelliJ IDEA's RuntimeConfigurationException: a run configuration that can't run, maybe with a quick fix. */
public class RuntimeConfigurationException extends ConfigurationException {
  private Runnable quickFix;

  public RuntimeConfigurationException(String message) {
    super(message);
  }

  public Runnable getQuickFix() {
    return quickFix;
  }

  public void setQuickFix(Runnable quickFix) {
    this.quickFix = quickFix;
  }
}
