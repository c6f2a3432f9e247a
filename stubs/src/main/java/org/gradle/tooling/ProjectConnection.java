package org.gradle.tooling;

import java.io.File;

/**
 * Stand-in for the Gradle Tooling API's ProjectConnection: a connection to one project folder.
 */
public class ProjectConnection {
  private final File projectDir;

  ProjectConnection(File projectDir) {
    this.projectDir = projectDir;
  }

  public BuildLauncher newBuild() {
    return new BuildLauncher(projectDir);
  }

  public void close() {
  }
}
