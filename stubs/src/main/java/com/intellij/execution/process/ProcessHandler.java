package com.intellij.execution.process;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for IntelliJ IDEA's ProcessHandler, over a started JVM process (or none, for a session attached to a JVM
 * started elsewhere): tells its listeners when it starts, is asked to stop and has ended.
 */
public class ProcessHandler {
  private final Process process;
  private final List<ProcessListener> listeners = new CopyOnWriteArrayList<ProcessListener>();
  private volatile boolean terminating;
  private volatile boolean terminated;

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
    if (process != null) process.onExit().thenRun(this::notifyTerminated);
  }

  protected void notifyTerminated() {
    terminated = true;
    for (ProcessListener l : listeners) l.processTerminated(new ProcessEvent(this));
  }

  public void destroyProcess() {
    terminating = true;
    for (ProcessListener l : listeners) l.processWillTerminate(new ProcessEvent(this), true);
    if (process != null) process.destroy(); else notifyTerminated();
  }

  public boolean isProcessTerminating() {
    return terminating && !isProcessTerminated();
  }

  public boolean isProcessTerminated() {
    return process == null ? terminated : !process.isAlive();
  }

  public Integer getExitCode() {
    return process == null || process.isAlive() ? null : process.exitValue();
  }
}
