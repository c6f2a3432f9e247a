package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the project's JDK, which the service is started with.
 */
public class ProjectConfigurationComponent implements ProjectRootManagerEx.ProjectJdkListener {
  private static final Logger logger = LoggerFactory.getLogger(ProjectConfigurationComponent.class);

  private final Project project;

  public ProjectConfigurationComponent(Project project) {
    this.project = project;
  }

  public void projectOpened() {
    projectJdkChanged();
  }

  @Override
  public void projectJdkChanged() {
    Sdk sdk = ProjectRootManager.getInstance(project).getProjectSdk();
    logger.debug("Project {} JDK: {}", project.getName(), sdk == null ? null : sdk.getHomePath());
  }
}
