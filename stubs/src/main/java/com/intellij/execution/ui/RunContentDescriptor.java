package com.intellij.execution.ui;

/** Stand-in for IntelliJ IDEA's RunContentDescriptor: a started run, its console and process. */
public class RunContentDescriptor {
  private final ExecutionConsole console;
  private final Process process;
  private final String displayName;

  public RunContentDescriptor(ExecutionConsole console, Process process, String displayName) {
    this.console = console;
    this.process = process;
    this.displayName = displayName;
  }

  public ExecutionConsole getExecutionConsole() {
    return console;
  }

  public Process getProcess() {
    return process;
  }

  public String getDisplayName() {
    return displayName;
  }
}
