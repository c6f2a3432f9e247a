package com.intellij.execution.configurations;

/** Stand-in for IntelliJ IDEA's RunProfileState: a profile ready to start. */
public interface RunProfileState {
  RunnerSettings getRunnerSettings();
}
