package com.intellij.debugger.impl;

import com.intellij.debugger.engine.DebugProcess;

/** Stand-in for IntelliJ IDEA's DebuggerSession. */
public class DebuggerSession {
  private final DebugProcess process;

  public DebuggerSession(DebugProcess process) {
    this.process = process;
  }

  public DebugProcess getProcess() {
    return process;
  }
}
