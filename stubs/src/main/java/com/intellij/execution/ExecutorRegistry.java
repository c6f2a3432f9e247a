package com.intellij.execution;

import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.ide.plugins.PluginManager;

import java.util.List;

/** Stand-in for IntelliJ IDEA's ExecutorRegistry: the executors of the plug-ins' executor extensions and the platform's Debug. */
public class ExecutorRegistry {
  private static ExecutorRegistry instance;
  private final List<Executor> executors = PluginManager.createExtensions("executor", Executor.class);

  public static synchronized ExecutorRegistry getInstance() {
    if (instance == null) instance = new ExecutorRegistry();
    return instance;
  }

  public Executor[] getRegisteredExecutors() {
    return executors.toArray(new Executor[0]);
  }

  public Executor getExecutorById(String executorId) {
    for (Executor executor : executors) if (executor.getId().equals(executorId)) return executor;
    return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) ? DefaultDebugExecutor.getDebugExecutorInstance() : null;
  }
}
