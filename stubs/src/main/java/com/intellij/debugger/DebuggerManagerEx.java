package com.intellij.debugger;

import com.intellij.debugger.engine.DebugProcessListener;
import com.intellij.debugger.impl.DebuggerManagerAdapter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for IntelliJ IDEA's DebuggerManagerEx of a project: the listeners of its debugger sessions. */
public class DebuggerManagerEx {
  private final List<DebuggerManagerAdapter> listeners = new CopyOnWriteArrayList<DebuggerManagerAdapter>();
  private final Map<ProcessHandler, List<DebugProcessListener>> processListeners = new ConcurrentHashMap<ProcessHandler, List<DebugProcessListener>>();

  public DebuggerManagerEx(Project project) {
  }

  public static DebuggerManagerEx getInstanceEx(Project project) {
    return project.getService(DebuggerManagerEx.class);
  }

  public void addDebuggerManagerListener(DebuggerManagerAdapter listener) {
    listeners.add(listener);
  }

  public void removeDebuggerManagerListener(DebuggerManagerAdapter listener) {
    listeners.remove(listener);
  }

  public void addDebugProcessListener(ProcessHandler processHandler, DebugProcessListener listener) {
    processListeners.computeIfAbsent(processHandler, h -> new CopyOnWriteArrayList<DebugProcessListener>()).add(listener);
  }

  public void removeDebugProcessListener(ProcessHandler processHandler, DebugProcessListener listener) {
    List<DebugProcessListener> l = processListeners.get(processHandler);
    if (l != null) l.remove(listener);
  }
}
