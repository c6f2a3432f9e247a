package com.intellij.execution;

import com.intellij.debugger.impl.GenericDebuggerRunner;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.plugins.PluginManager;

import java.util.List;

/** Stand-in for IntelliJ IDEA's RunnerRegistry: the program runners of the plug-ins' programRunner extensions, then the platform's
 * GenericDebuggerRunner (Debug). */
public class RunnerRegistry {
  private static RunnerRegistry instance;
  private final List<ProgramRunner> runners = PluginManager.createExtensions("programRunner", ProgramRunner.class);

  {
    runners.add(new GenericDebuggerRunner());
  }

  public static synchronized RunnerRegistry getInstance() {
    if (instance == null) instance = new RunnerRegistry();
    return instance;
  }

  public ProgramRunner getRunner(String executorId, RunProfile settings) {
    for (ProgramRunner runner : runners) if (runner.canRun(executorId, settings)) return runner;
    return null;
  }
}
