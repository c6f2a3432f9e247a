package com.intellij.debugger.impl;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.ConfigurationInfoProvider;
import com.intellij.execution.configurations.JavaParameters;
import com.intellij.execution.configurations.ModuleRunProfile;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.impl.DefaultJavaProgramRunner;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.wm.ToolWindowId;

import java.net.ServerSocket;

/**
 * Stand-in for IntelliJ IDEA's GenericDebuggerRunner: starts the JVM with a JDWP socket to attach to (the stand-in
 * has no debugger UI of its own).
 */
public class GenericDebuggerRunner extends DefaultJavaProgramRunner {
  @Override
  public String getRunnerId() {
    return ToolWindowId.DEBUG;
  }

  @Override
  public boolean canRun(String executorId, RunProfile profile) {
    return ToolWindowId.DEBUG.equals(executorId) && profile instanceof ModuleRunProfile;
  }

  @Override
  public JDOMExternalizable createConfigurationData(ConfigurationInfoProvider settingsProvider) {
    return new GenericDebuggerRunnerSettings();
  }

  @Override
  public void patch(JavaParameters javaParameters, RunnerSettings settings, boolean beforeExecution) throws ExecutionException {
    String port = settings.getData() instanceof GenericDebuggerRunnerSettings ? ((GenericDebuggerRunnerSettings) settings.getData()).DEBUG_PORT : "";
    if (port == null || port.isEmpty()) {
      try (ServerSocket socket = new ServerSocket(0)) {
        port = String.valueOf(socket.getLocalPort());
      } catch (Exception e) {
        throw new ExecutionException(e.getMessage());
      }
    }
    javaParameters.getVMParametersList().add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + port);
  }
}
