package org.gradle.tooling;

/**
 * Stand-in for the Gradle Tooling API's GradleConnectionException: a build that failed or could not run.
 */
public class GradleConnectionException extends RuntimeException {
  public GradleConnectionException(String message) {
    super(message);
  }
}
