package com.intellij.execution.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.ConfigurationPerRunnerSettings;
import com.intellij.execution.configurations.JavaCommandLineState;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for IntelliJ IDEA's DefaultJavaProgramRunner: patches the JavaParameters, starts the JVM and pipes it to a console. */
public class DefaultJavaProgramRunner implements ProgramRunner {
  public String getRunnerId() {
    return DefaultRunExecutor.EXECUTOR_ID;
  }

  public boolean canRun(String executorId, RunProfile profile) {
    return DefaultRunExecutor.EXECUTOR_ID.equals(executorId) && profile instanceof ModuleRunProfile;
  }

  public JDOMExternalizable createConfigurationData(ConfigurationInfoProvider settingsProvider) {
    return null;
  }

  public void checkConfiguration(RunnerSettings settings, ConfigurationPerRunnerSettings configurationPerRunnerSettings)
      throws RuntimeConfigurationException {
  }

  public SettingsEditor getSettingsEditor(Executor executor, RunConfiguration configuration) {
    return null;
  }

  public void patch(JavaParameters javaParameters, RunnerSettings settings, boolean beforeExecution) throws ExecutionException {
  }

  public void execute(Executor executor, ExecutionEnvironment env, Callback callback) throws ExecutionException {
    RunContentDescriptor descriptor = doExecute(env.getProject(), executor, env.getState(executor), null, env);
    if (callback != null && descriptor != null) callback.processStarted(descriptor);
  }

  /** IDEA 2016's entry: runs the environment's profile with its executor. */
  public void execute(ExecutionEnvironment env) throws ExecutionException {
    execute(env, null, env.getState(env.getExecutor()));
  }

  protected void execute(ExecutionEnvironment env, Callback callback, RunProfileState state) throws ExecutionException {
    RunContentDescriptor descriptor = doExecute(state, env);
    if (callback != null && descriptor != null) callback.processStarted(descriptor);
    if (descriptor != null && descriptor.getProcessHandler() != null) descriptor.getProcessHandler().startNotify();
  }

  protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment env) throws ExecutionException {
    return doExecute(env.getProject(), env.getExecutor(), state, null, env);
  }

  protected RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState state,
                                           RunContentDescriptor contentToReuse, ExecutionEnvironment env) throws ExecutionException {
    if (!(state instanceof JavaCommandLineState)) return null;
    JavaParameters parameters = ((JavaCommandLineState) state).getJavaParameters();
    patch(parameters, state.getRunnerSettings(), true);
    List<String> command = new ArrayList<String>();
    command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    command.addAll(parameters.getVMParametersList().getList());
    command.add("-cp");
    command.add(parameters.getClassPath().getPathsString());
    command.add(parameters.getMainClass());
    command.addAll(parameters.getProgramParametersList().getList());
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    if (parameters.getEnv() != null) builder.environment().putAll(parameters.getEnv());
    final Process process;
    try {
      process = builder.start();
    } catch (IOException e) {
      throw new ExecutionException(e.getMessage());
    }
    final ConsoleView console = new ConsoleView();
    Thread pump = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = in.readLine()) != null; ) console.print(line);
      } catch (IOException ignored) {
      }
    }, "console of " + env.getRunProfile().getName());
    pump.setDaemon(true);
    pump.start();
    return new RunContentDescriptor(console, process, env.getRunProfile().getName());
  }
}
