package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.runners.ExecutionEnvironment;

/** Stand-in for IntelliJ IDEA's JavaCommandLineState: a state that starts a JVM. */
public abstract class JavaCommandLineState implements RunProfileState {
  private final ExecutionEnvironment environment;
  private JavaParameters parameters;

  protected JavaCommandLineState(ExecutionEnvironment environment) {
    this.environment = environment;
  }

  public RunnerSettings getRunnerSettings() {
    return environment.getRunnerSettings();
  }

  public JavaParameters getJavaParameters() throws ExecutionException {
    if (parameters == null) parameters = createJavaParameters();
    return parameters;
  }

  protected abstract JavaParameters createJavaParameters() throws ExecutionException;

  public ExecutionEnvironment getEnvironment() {
    return environment;
  }

  /** Whether the Java runner's own console actions are added (IDEA 2016). */
  public boolean shouldAddJavaProgramRunnerActions() {
    return true;
  }
}
