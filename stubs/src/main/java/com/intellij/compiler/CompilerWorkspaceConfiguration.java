package com.intellij.compiler;

import com.intellij.openapi.project.Project;

/** Stand-in for IntelliJ IDEA's CompilerWorkspaceConfiguration. */
public class CompilerWorkspaceConfiguration {
  public boolean USE_COMPILE_SERVER = false;
  public boolean PARALLEL_COMPILATION = false;

  public CompilerWorkspaceConfiguration(Project project) {
  }

  public static CompilerWorkspaceConfiguration getInstance(Project project) {
    return project.getService(CompilerWorkspaceConfiguration.class);
  }

  public CompilerWorkspaceConfiguration getState() {
    return this;
  }
}
