package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

/** Stand-in for IntelliJ IDEA's ProjectRootManager: the project JDK is the one the stand-in runs on. */
public class ProjectRootManager {
  public ProjectRootManager(Project project) {
  }

  public static ProjectRootManager getInstance(Project project) {
    return project.getService(ProjectRootManager.class);
  }

  public Sdk getProjectSdk() {
    return getProjectJdk();
  }

  public Sdk getProjectJdk() {
    return new Sdk(System.getProperty("java.home"));
  }
}
