package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Gradle build errors the service reported for the project's runs, shown in a balloon (the last one is kept until
 * the next build).
 */
public class GradleBuildErrorComponent implements ProjectComponent {
  private static final Logger logger = LoggerFactory.getLogger(GradleBuildErrorComponent.class);

  private final Project project;
  private volatile String lastError;

  public GradleBuildErrorComponent(Project project) {
    this.project = project;
  }

  public void reportGradleBuildError(String errorMessage, boolean mainProject) {
    logger.warn("Gradle build of {} failed{}: {}", project.getName(), mainProject ? "" : " (a library project)", errorMessage);
    lastError = errorMessage;
    // Android Studio 3.1's compat has no Gradle messages view for it: the error shows in a balloon
    NotificationsImpl.showErrorNotification(project, mainProject ? "Gradle build failed" : "Gradle build of a library project failed",
        StringEscapeUtils.escapeHtml4(errorMessage.trim()).replace("\n", "<br>"));
  }

  public void clear() {
    lastError = null;
  }

  public String getLastError() {
    return lastError;
  }

  @Override
  public void projectOpened() {
  }

  @Override
  public void projectClosed() {
  }

  @Override
  public void initComponent() {
  }

  @Override
  public void disposeComponent() {
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "JRebelAndroidGradleBuildErrors";
  }
}
