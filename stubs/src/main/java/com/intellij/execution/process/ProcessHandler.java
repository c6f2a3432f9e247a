package com.intellij.execution.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for IntelliJ IDEA's ProcessHandler (here over a started JVM process): tells its listeners when it starts,
 * is asked to stop and has ended.
 */
public class ProcessHandler {
  private final Process process;
  private final List<ProcessListener> listeners = new CopyOnWriteArrayList<ProcessListener>();
  private volatile boolean terminating;

  public ProcessHandler(Process process) {
    this.process = process;
  }

  public Process getProcess() {
    return process;
  }

  public void addProcessListener(ProcessListener listener) {
    listeners.add(listener);
  }

  /** Tells the listeners the process started, and tells them again when it ends. */
  public void startNotify() {
    for (ProcessListener l : listeners) l.startNotified(new ProcessEvent(this));
    process.onExit().thenRun(() -> {
      for (ProcessListener l : listeners) l.processTerminated(new ProcessEvent(this));
    });
  }

  public void destroyProcess() {
    terminating = true;
    for (ProcessListener l : listeners) l.processWillTerminate(new ProcessEvent(this), true);
    process.destroy();
  }

  public boolean isProcessTerminating() {
    return terminating && process.isAlive();
  }

  public boolean isProcessTerminated() {
    return !process.isAlive();
  }

  public Integer getExitCode() {
    return process.isAlive() ? null : process.exitValue();
  }
}
