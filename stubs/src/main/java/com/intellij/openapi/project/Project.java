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

  /** A short stable hash of the project's location, for per-project settings keys. */
  public String getLocationHash() {
    return getName() + Integer.toHexString(getBasePath().hashCode());
  }

  public com.intellij.util.messages.MessageBus getMessageBus() {
    return getService(com.intellij.util.messages.MessageBus.class);
  }

  public com.intellij.openapi.vfs.VirtualFile getBaseDir() {
    return new com.intellij.openapi.vfs.VirtualFile(baseDir);
  }
}
