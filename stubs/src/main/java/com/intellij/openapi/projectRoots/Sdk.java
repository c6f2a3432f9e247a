package com.intellij.openapi.projectRoots;

/** Stand-in for IntelliJ IDEA's Sdk: a JDK home. */
public class Sdk {
  private final String homePath;

  public Sdk(String homePath) {
    this.homePath = homePath;
  }

  public String getHomePath() {
    return homePath;
  }
}
