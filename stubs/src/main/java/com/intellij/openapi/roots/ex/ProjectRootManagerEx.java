package com.intellij.openapi.roots.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for IntelliJ IDEA's ProjectRootManagerEx: the listeners of the project JDK (which does not change here). */
public class ProjectRootManagerEx extends ProjectRootManager {
  private final List<ProjectJdkListener> listeners = new CopyOnWriteArrayList<ProjectJdkListener>();

  public ProjectRootManagerEx(Project project) {
    super(project);
  }

  public static ProjectRootManagerEx getInstanceEx(Project project) {
    return project.getService(ProjectRootManagerEx.class);
  }

  public void addProjectJdkListener(ProjectJdkListener listener) {
    listeners.add(listener);
  }

  public void removeProjectJdkListener(ProjectJdkListener listener) {
    listeners.remove(listener);
  }

  public interface ProjectJdkListener {
    void projectJdkChanged();
  }
}
