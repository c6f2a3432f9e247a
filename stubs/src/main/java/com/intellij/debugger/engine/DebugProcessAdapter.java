package com.intellij.debugger.engine;

/** Stand-in for IntelliJ IDEA's DebugProcessAdapter. */
public class DebugProcessAdapter implements DebugProcessListener {
  public void paused(SuspendContext suspendContext) {
  }

  public void resumed(SuspendContext suspendContext) {
  }

  public void processDetached(DebugProcess process, boolean closedByUser) {
  }
}
