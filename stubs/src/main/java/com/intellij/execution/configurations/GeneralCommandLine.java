package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for IntelliJ IDEA's GeneralCommandLine. */
public class GeneralCommandLine {
  private final List<String> command = new ArrayList<String>();

  public void setExePath(String exePath) {
    if (command.isEmpty()) command.add(exePath); else command.set(0, exePath);
  }

  public void addParameter(String parameter) {
    command.add(parameter);
  }

  public String getCommandLineString() {
    return ParametersList.join(command);
  }
}
