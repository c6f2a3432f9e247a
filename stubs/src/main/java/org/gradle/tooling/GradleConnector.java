package org.gradle.tooling;

import java.io.File;

/**
 * Stand-in for the Gradle Tooling API's GradleConnector (the Tooling API is not on Maven Central): connects to a
 * project folder; builds run through the project's own gradlew, or gradle on the PATH.
 */
public class GradleConnector {
  private File projectDir;

  public static GradleConnector newConnector() {
    return new GradleConnector();
  }

  public GradleConnector forProjectDirectory(File projectDir) {
    this.projectDir = projectDir;
    return this;
  }

  public ProjectConnection connect() {
    return new ProjectConnection(projectDir);
  }
}
