package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.util.JDOMExternalizable;

/** Stand-in for IntelliJ IDEA 11's ProgramRunner: runs a profile for an executor; registered by plugin.xml (programRunner). */
public interface ProgramRunner {
  String getRunnerId();

  boolean canRun(String executorId, RunProfile profile);

  JDOMExternalizable createConfigurationData(ConfigurationInfoProvider settingsProvider);

  void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings)
      throws RuntimeConfigurationException;

  SettingsEditor getSettingsEditor(Executor executor, RunConfiguration configuration);

  void execute(Executor executor, ExecutionEnvironment environment, Callback callback) throws ExecutionException;

  interface Callback {
    void processStarted(com.intellij.execution.ui.RunContentDescriptor descriptor);
  }
}
