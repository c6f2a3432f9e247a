package com.intellij.execution.runners;

import com.intellij.execution.configurations.RunProfile;

/** Stand-in for IntelliJ IDEA's ExecutionEnvironmentBuilder: a copy of an environment with another profile. */
public class ExecutionEnvironmentBuilder {
  private final ExecutionEnvironment environment;
  private RunProfile runProfile;

  public ExecutionEnvironmentBuilder(ExecutionEnvironment environment) {
    this.environment = environment;
    this.runProfile = environment.getRunProfile();
  }

  public ExecutionEnvironmentBuilder runProfile(RunProfile runProfile) {
    this.runProfile = runProfile;
    return this;
  }

  public ExecutionEnvironment build() {
    return new ExecutionEnvironment(environment, runProfile);
  }
}
