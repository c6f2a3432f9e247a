package com.intellij.execution.process;

/** Stand-in for IntelliJ IDEA's ProcessAdapter. */
public abstract class ProcessAdapter implements ProcessListener {
  public void startNotified(ProcessEvent event) {
  }

  public void processTerminated(ProcessEvent event) {
  }

  public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
  }
}
