package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for IntelliJ IDEA's GeneralCommandLine: a command, its directory and environment; starts the process. */
public class GeneralCommandLine {
  private final List<String> command = new ArrayList<String>();
  private final Map<String, String> environment = new HashMap<String, String>();
  private String workDirectory;

  public void setExePath(String exePath) {
    if (command.isEmpty()) command.add(exePath); else command.set(0, exePath);
  }

  public void addParameter(String parameter) {
    command.add(parameter);
  }

  public List<String> getParametersList() {
    return command.subList(1, command.size());
  }

  public void setWorkDirectory(String workDirectory) {
    this.workDirectory = workDirectory;
  }

  public Map<String, String> getEnvironment() {
    return environment;
  }

  public String getCommandLineString() {
    return ParametersList.join(command);
  }

  public Process createProcess() throws ExecutionException {
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    if (workDirectory != null) builder.directory(new File(workDirectory));
    builder.environment().putAll(environment);
    try {
      return builder.start();
    } catch (IOException e) {
      throw new ExecutionException(e.getMessage());
    }
  }
}
