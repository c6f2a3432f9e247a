package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;

/** Stand-in for IntelliJ IDEA's RunProfile: what can be run. */
public interface RunProfile {
  RunProfileState getState(Executor executor, ExecutionEnvironment env) throws ExecutionException;

  String getName();

  default javax.swing.Icon getIcon() {
    return null;
  }
}
