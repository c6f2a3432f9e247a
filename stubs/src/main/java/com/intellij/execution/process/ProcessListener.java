package com.intellij.execution.process;

/** Stand-in for IntelliJ IDEA's ProcessListener: hears a started process. */
public interface ProcessListener {
  void startNotified(ProcessEvent event);

  void processTerminated(ProcessEvent event);

  void processWillTerminate(ProcessEvent event, boolean willBeDestroyed);
}
