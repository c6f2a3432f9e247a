package com.talnolio.jrebel.android.studio;

import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.studio.services.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the Gradle builds of the project's services: a new build clears the errors of the last one.
 */
public class BuildEventListener implements EventListener {
  private static final Logger logger = LoggerFactory.getLogger(BuildEventListener.class);

  private final Project project;

  public BuildEventListener(Project project) {
    this.project = project;
  }

  /**
   * The Gradle build of the service started.
   */
  @Override
  public void onEvent(String serviceId) {
    logger.debug("Gradle build of service {} started", serviceId);
    GradleBuildErrorComponent errors = project.getComponent(GradleBuildErrorComponent.class);
    if (errors != null) {
      errors.clear();
    }
  }

  /**
   * The Gradle build of the service finished.
   */
  @Override
  public void onEvent(String serviceId, boolean success) {
    logger.debug("Gradle build of service {} finished, success: {}", serviceId, success);
  }
}
