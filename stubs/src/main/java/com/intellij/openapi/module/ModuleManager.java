package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for IntelliJ IDEA's ModuleManager: the modules are the project directory or its sub-directories that hold src. */
public class ModuleManager {
  private final Module[] modules;

  public ModuleManager(Project project) {
    List<Module> found = new ArrayList<Module>();
    File base = new File(project.getBasePath());
    if (new File(base, "src").isDirectory()) found.add(new Module(project, base));
    File[] dirs = base.listFiles();
    if (dirs != null) {
      java.util.Arrays.sort(dirs);
      for (File dir : dirs) if (new File(dir, "src").isDirectory()) found.add(new Module(project, dir));
    }
    modules = found.toArray(new Module[0]);
  }

  public static ModuleManager getInstance(Project project) {
    return project.getService(ModuleManager.class);
  }

  public Module[] getModules() {
    return modules.clone();
  }

  public Module findModuleByName(String name) {
    for (Module module : getModules()) if (module.getName().equals(name)) return module;
    return null;
  }
}
