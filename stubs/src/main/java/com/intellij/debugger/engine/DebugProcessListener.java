package com.intellij.debugger.engine;

/** Stand-in for IntelliJ IDEA's DebugProcessListener. */
public interface DebugProcessListener {
  void paused(SuspendContext suspendContext);

  void resumed(SuspendContext suspendContext);

  void processDetached(DebugProcess process, boolean closedByUser);
}
