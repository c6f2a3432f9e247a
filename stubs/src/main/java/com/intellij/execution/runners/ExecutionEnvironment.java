package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.project.Project;

/**
 * Stand-in for IntelliJ IDEA's ExecutionEnvironment: a profile to run, with its runner's settings (IDEA 11), or a run
 * configuration with its executor and runner (IDEA 2016: each such environment gets an execution id of its own).
 */
public class ExecutionEnvironment {
  private static final java.util.concurrent.atomic.AtomicLong ids = new java.util.concurrent.atomic.AtomicLong();
  private final RunProfile runProfile;
  private final Project project;
  private final RunnerSettings runnerSettings;
  private Executor executor;
  private ProgramRunner runner;
  private com.intellij.execution.RunnerAndConfigurationSettings settings;
  private final long executionId = ids.incrementAndGet();

  public ExecutionEnvironment(Executor executor, ProgramRunner runner, com.intellij.execution.RunnerAndConfigurationSettings settings,
                              Project project) {
    this(settings.getConfiguration(), project, null, null);
    this.executor = executor;
    this.runner = runner;
    this.settings = settings;
  }

  /** A copy of the environment with another profile (ExecutionEnvironmentBuilder); the execution id stays. */
  ExecutionEnvironment(ExecutionEnvironment environment, RunProfile runProfile) {
    this(runProfile, environment.project, environment.runnerSettings, null);
    this.executor = environment.executor;
    this.runner = environment.runner;
    this.settings = environment.settings;
    this.copiedExecutionId = environment.getExecutionId();
  }

  private long copiedExecutionId;

  public Executor getExecutor() {
    return executor;
  }

  public ProgramRunner getRunner() {
    return runner;
  }

  public com.intellij.execution.RunnerAndConfigurationSettings getRunnerAndConfigurationSettings() {
    return settings;
  }

  public long getExecutionId() {
    return copiedExecutionId != 0 ? copiedExecutionId : executionId;
  }

  public ExecutionEnvironment(RunProfile runProfile, Project project, RunnerSettings runnerSettings,
                              ConfigurationPerRunnerSettings configurationSettings) {
    this.runProfile = runProfile;
    this.project = project;
    this.runnerSettings = runnerSettings;
  }

  public RunProfile getRunProfile() {
    return runProfile;
  }

  public Project getProject() {
    return project;
  }

  public RunnerSettings getRunnerSettings() {
    return runnerSettings;
  }

  public RunProfileState getState(Executor executor) throws ExecutionException {
    return runProfile.getState(executor, this);
  }
}
