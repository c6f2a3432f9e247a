/*
 * Extends the IDE's default Java runner so that launches load the reloading agent. canRun limits
 * it to the executor with id "JRebel", on module run profiles that are not remote ones, and only
 * when the agent path is valid. execute chooses the executor. doExecute prepares server files,
 * delegates to the default runner, then attaches the reload-failure console filter. patch adds the
 * agent flags after the default VM parameters are built.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelRunner extends DefaultJavaProgramRunner {

  /**
   * A null editor means no runner-specific settings page is shown.
   */
  @Override
  public SettingsEditor getSettingsEditor(Executor executor, RunConfiguration runConfiguration) {
    return null;
  }

  /**
   * Each configuration starts from fresh defaults: logging off and bootstrap defaults on.
   */
  @Override
  public JRebelRunnerSettings createConfigurationData(ConfigurationInfoProvider settingsProvider) {
    return new JRebelRunnerSettings();
  }

  @Override
  public void patch(JavaParameters javaParameters, RunnerSettings runnerSettings, boolean beforeExecution) throws ExecutionException {
    super.patch(javaParameters, runnerSettings, beforeExecution);
    JRebelRunUtils.patch(javaParameters, runnerSettings);
  }

  @Override
  public RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState runProfileState, 
      RunContentDescriptor runContentDescriptor, ExecutionEnvironment executionEnvironment) throws ExecutionException {
    // Must come before super.doExecute so that server.xml and the bootstrap jar are ready when the
    // server starts.
    JRebelRunUtils.fixBeforeExec(runProfileState.getRunnerSettings());
    RunContentDescriptor rd =
        super.doExecute(project, executor, runProfileState, runContentDescriptor, executionEnvironment);
    JRebelRunUtils.attachConsoleFilter(project, rd, ToolWindowId.RUN);
    return rd;
  }

  @NotNull
  public String getRunnerId() {
    return "JRebel";
  }

  /**
   * executorId must equal getRunnerId, so only the executor registered as "JRebel" selects this
   * runner.
   */
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
    return (JRebelRunUtils.isRebelConfigured())
        && (executorId.equals(getRunnerId())) &&
        ((runProfile instanceof ModuleRunProfile)) && !(runProfile instanceof RemoteConfiguration);
  }

  public void checkConfiguration(RunnerSettings settings,
      ConfigurationPerRunnerSettings configurationPerRunnerSettings) throws RuntimeConfigurationException {
    JRebelRunUtils.checkConfig(settings);
  }

  @Override
  public void execute(@NotNull final Executor executor, @NotNull final ExecutionEnvironment env, @Nullable final ProgramRunner.Callback callback) throws ExecutionException {
    // Before IDE version 12, run through the default run executor.
    if (Integer.parseInt(ApplicationInfo.getInstance().getMajorVersion()) < 12) {
      // On older majors the launch uses the registered default run executor in place of the one
      // passed in.
      Executor targetExecutor = JRebelRunUtils.getExecutor(DefaultRunExecutor.EXECUTOR_ID);
      super.execute(targetExecutor, env, callback);
    }
    else {
      super.execute(executor, env, callback);
    }
  }
}
