package com.intellij.execution;

import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for IntelliJ IDEA's ExecutionManager of a project: the run contents (consoles) shown. */
public class ExecutionManager {
  private final RunContentManager contentManager = new RunContentManager();

  public ExecutionManager(Project project) {
  }

  public static ExecutionManager getInstance(Project project) {
    return project.getService(ExecutionManager.class);
  }

  public RunContentManager getContentManager() {
    return contentManager;
  }

  /** The run contents of the project's runs and debug sessions. */
  public static class RunContentManager {
    private final List<RunContentDescriptor> descriptors = new CopyOnWriteArrayList<RunContentDescriptor>();

    public void showRunContent(Executor executor, RunContentDescriptor descriptor) {
      descriptors.add(descriptor);
    }

    public boolean removeRunContent(Executor executor, RunContentDescriptor descriptor) {
      return descriptors.remove(descriptor);
    }

    public List<RunContentDescriptor> getAllDescriptors() {
      return new ArrayList<RunContentDescriptor>(descriptors);
    }
  }
}
