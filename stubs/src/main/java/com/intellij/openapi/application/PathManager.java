package com.intellij.openapi.application;

/** Stand-in for IntelliJ IDEA's PathManager: the IDE's installation directory (idea.home.path, else the working directory). */
public class PathManager {
  public static String getHomePath() {
    return System.getProperty("idea.home.path", System.getProperty("user.dir"));
  }
}
