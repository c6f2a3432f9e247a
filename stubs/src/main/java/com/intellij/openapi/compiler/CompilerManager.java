package com.intellij.openapi.compiler;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for IntelliJ IDEA's CompilerManager: a build runs the before-tasks that plug-ins added. The stand-in does
 * not compile: the project's classes are built by its own build tool.
 */
public class CompilerManager {
  private final List<CompileTask> beforeTasks = new ArrayList<CompileTask>();

  public CompilerManager(Project project) {
  }

  public static CompilerManager getInstance(Project project) {
    return project.getService(CompilerManager.class);
  }

  public synchronized void addBeforeTask(CompileTask task) {
    beforeTasks.add(task);
  }

  /** Runs the before-tasks on the scope; false when one of them stops the build. */
  public synchronized boolean make(CompileScope scope) {
    CompileContext context = new CompileContext(scope);
    for (CompileTask task : beforeTasks) if (!task.execute(context)) return false;
    return true;
  }
}
