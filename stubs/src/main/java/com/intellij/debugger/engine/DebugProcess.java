package com.intellij.debugger.engine;

import com.intellij.execution.process.ProcessHandler;

/** Stand-in for IntelliJ IDEA's DebugProcess: the debugger's side of a debugged JVM. */
public interface DebugProcess {
  ProcessHandler getProcessHandler();
}
