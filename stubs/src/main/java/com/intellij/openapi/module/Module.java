package com.intellij.openapi.module;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/** Stand-in for IntelliJ IDEA's Module: a directory of a project, described by its NAME.iml file (which holds its facets). */
public class Module extends ComponentManager {
  private final Project project;
  private final File dir;

  public Module(Project project, File dir) {
    this.project = project;
    this.dir = dir;
  }

  public String getName() {
    return dir.getName();
  }

  public Project getProject() {
    return project;
  }

  public String getModuleFilePath() {
    return new File(dir, getName() + ".iml").getPath();
  }

  public VirtualFile getModuleFile() {
    return new VirtualFile(new File(dir, getName() + ".iml"));
  }
}
