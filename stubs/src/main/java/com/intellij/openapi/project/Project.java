package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

import java.io.File;

/** Stand-in for IntelliJ IDEA's Project: a directory whose modules are its sub-directories with sources (see ModuleManager). */
public class Project extends ComponentManager {
  private final File baseDir;

  public Project(File baseDir) {
    this.baseDir = baseDir.getAbsoluteFile();
  }

  public String getName() {
    return baseDir.getName();
  }

  public String getBasePath() {
    return baseDir.getPath();
  }

  public com.intellij.openapi.vfs.VirtualFile getBaseDir() {
    return new com.intellij.openapi.vfs.VirtualFile(baseDir);
  }
}
