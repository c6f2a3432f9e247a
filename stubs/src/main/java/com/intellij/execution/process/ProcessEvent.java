package com.intellij.execution.process;

/** Stand-in for IntelliJ IDEA's ProcessEvent. */
public class ProcessEvent {
  private final ProcessHandler processHandler;

  public ProcessEvent(ProcessHandler processHandler) {
    this.processHandler = processHandler;
  }

  public ProcessHandler getProcessHandler() {
    return processHandler;
  }
}
