package com.intellij.execution.ui;

/** Stand-in for IntelliJ IDEA's RunContentDescriptor: a started run, its console and process. */
public class RunContentDescriptor {
  private final ExecutionConsole console;
  private final Process process;
  private final String displayName;

  private com.intellij.execution.process.ProcessHandler processHandler;
  private com.intellij.ui.content.Content attachedContent;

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

  public com.intellij.execution.process.ProcessHandler getProcessHandler() {
    if (processHandler == null && process != null) processHandler = new com.intellij.execution.process.ProcessHandler(process);
    return processHandler;
  }

  public void setProcessHandler(com.intellij.execution.process.ProcessHandler processHandler) {
    this.processHandler = processHandler;
  }

  public com.intellij.ui.content.Content getAttachedContent() {
    return attachedContent;
  }

  public void setAttachedContent(com.intellij.ui.content.Content attachedContent) {
    this.attachedContent = attachedContent;
  }
}
