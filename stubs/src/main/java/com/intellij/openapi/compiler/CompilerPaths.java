package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/** Stand-in for IntelliJ IDEA's CompilerPaths: a module's classes go to PROJECT/out/production|test/MODULE, as in IDEA. */
public class CompilerPaths {
  public static VirtualFile getModuleOutputDirectory(Module module, boolean forTestClasses) {
    return new VirtualFile(new File(module.getProject().getBasePath(), "out/" + (forTestClasses ? "test/" : "production/") + module.getName()));
  }
}
