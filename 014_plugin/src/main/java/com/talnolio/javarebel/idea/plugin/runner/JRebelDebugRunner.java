package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.debugger.impl.GenericDebuggerRunner;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.remote.RemoteConfiguration;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowId;

import org.jetbrains.annotations.NotNull;

/**
 * Runs "Debug with JRebel": the debugger's runner, with the JRebel agent and the console filter as in {@link JRebelRunner}.
 */
public class JRebelDebugRunner extends GenericDebuggerRunner {

  @Override
  public JRebelDebugSettings createConfigurationData(ConfigurationInfoProvider settingsProvider) {
    return new JRebelDebugSettings();
  }

  @Override
  public void patch(JavaParameters javaParameters, RunnerSettings runnerSettings, boolean beforeExecution) throws ExecutionException {
    super.patch(javaParameters, runnerSettings, beforeExecution);
    JRebelRunUtils.patch(javaParameters, runnerSettings);
  }

  @Override
  public RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState runProfileState,
      RunContentDescriptor runContentDescriptor, ExecutionEnvironment executionEnvironment) throws ExecutionException {
    JRebelRunUtils.fixBeforeExec(runProfileState.getRunnerSettings());
    RunContentDescriptor rd = super.doExecute(project, executor, runProfileState, runContentDescriptor, executionEnvironment);
    JRebelRunUtils.attachConsoleFilter(project, rd, ToolWindowId.DEBUG);
    return rd;
  }

  @NotNull
  public String getRunnerId() {
    return JRebelDebugExecutor.EXECUTOR_ID;
  }

  public boolean canRun(@NotNull String executorId, @NotNull RunProfile runProfile) {
    return JRebelRunUtils.isRebelConfigured() && executorId.equals(getRunnerId())
        && runProfile instanceof ModuleRunProfile && !(runProfile instanceof RemoteConfiguration);
  }

  public void checkConfiguration(RunnerSettings settings,
      ConfigurationPerRunnerSettings configurationPerRunnerSettings) throws RuntimeConfigurationException {
    JRebelRunUtils.checkConfig(settings);
  }
}
