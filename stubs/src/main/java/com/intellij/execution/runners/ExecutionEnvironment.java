package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA 11's ExecutionEnvironment: a profile to run, with its runner's settings. */
public class ExecutionEnvironment {
  private final RunProfile runProfile;
  private final Project project;
  private final RunnerSettings runnerSettings;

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
