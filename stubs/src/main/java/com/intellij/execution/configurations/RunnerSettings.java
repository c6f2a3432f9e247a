package com.intellij.execution.configurations;

import com.intellij.openapi.util.JDOMExternalizable;

/** Stand-in for IntelliJ IDEA 11's RunnerSettings: a program runner's data for one run profile. */
public class RunnerSettings<T extends JDOMExternalizable> {
  private final T data;
  private final RunProfile runProfile;

  public RunnerSettings(T data, RunProfile runProfile) {
    this.data = data;
    this.runProfile = runProfile;
  }

  public T getData() {
    return data;
  }

  public RunProfile getRunProfile() {
    return runProfile;
  }
}
