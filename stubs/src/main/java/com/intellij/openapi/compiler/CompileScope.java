package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;

/** Stand-in for IntelliJ IDEA's CompileScope: the modules of a build. */
public class CompileScope {
  private final Module[] modules;

  public CompileScope(Module... modules) {
    this.modules = modules;
  }

  public Module[] getAffectedModules() {
    return modules.clone();
  }
}
