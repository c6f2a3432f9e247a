package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/** Stand-in for IntelliJ IDEA's ModuleRootManager: a module's source root is src/main/java (Maven layout) or src. */
public class ModuleRootManager {
  private final Module module;

  public ModuleRootManager(Module module) {
    this.module = module;
  }

  public static ModuleRootManager getInstance(Module module) {
    return module.getService(ModuleRootManager.class);
  }

  public VirtualFile[] getSourceRoots() {
    File dir = new File(module.getModuleFile().getParent().getPath());
    File maven = new File(dir, "src/main/java");
    File src = maven.isDirectory() ? maven : new File(dir, "src");
    return src.isDirectory() ? new VirtualFile[]{new VirtualFile(src)} : new VirtualFile[0];
  }
}
