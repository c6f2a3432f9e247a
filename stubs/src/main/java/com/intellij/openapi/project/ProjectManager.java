package com.intellij.openapi.project;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.facet.FacetManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.wm.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for IntelliJ IDEA's ProjectManager: opens a project with the project and module components of the plug-ins. */
public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();
  private final List<Project> open = new ArrayList<Project>();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public synchronized Project[] getOpenProjects() {
    return open.toArray(new Project[0]);
  }

  public Project loadAndOpenProject(String filePath) {
    Project project = new Project(new File(filePath));
    List<String> projectComponents = new ArrayList<String>(), moduleComponents = new ArrayList<String>();
    for (IdeaPluginDescriptor d : PluginManager.getPlugins()) {
      projectComponents.addAll(d.getProjectComponents());
      moduleComponents.addAll(d.getModuleComponents());
    }
    project.registerComponents(projectComponents);
    Module[] modules = ModuleManager.getInstance(project).getModules();
    for (Module module : modules) module.registerComponents(moduleComponents);
    WindowManager.getInstance().getFrame(project);
    synchronized (this) {
      open.add(project);
    }
    for (ProjectComponent c : project.getComponents(ProjectComponent.class)) c.projectOpened();
    for (Module module : modules) for (ModuleComponent c : module.getComponents(ModuleComponent.class)) c.projectOpened();
    return project;
  }

  /** Closes the project and saves its modules' facets to their .iml files. */
  public boolean closeProject(Project project) {
    synchronized (this) {
      open.remove(project);
    }
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      for (ModuleComponent c : module.getComponents(ModuleComponent.class)) c.projectClosed();
      FacetManager.getInstance(module).save();
      module.dispose();
    }
    for (ProjectComponent c : project.getComponents(ProjectComponent.class)) c.projectClosed();
    project.dispose();
    WindowManager.getInstance().closeFrame(project);
    return true;
  }
}
