package com.intellij.execution;

/** Stand-in for IntelliJ IDEA's KillableProcess: a process that can be killed at once. */
public interface KillableProcess {
  void killProcess();
}
