package com.android.tools.idea.gradle.project.facet.gradle;

import com.intellij.openapi.module.Module;

import java.io.File;

import org.jetbrains.android.facet.AndroidFacet;

/**
 * Stand-in for Android Studio's GradleFacet: a module with a build.gradle is the Gradle project ":NAME" (a sub-project
 * of the root project).
 */
public class GradleFacet {
  private final Configuration configuration = new Configuration();

  public static GradleFacet getInstance(Module module) {
    if (!new File(AndroidFacet.moduleDir(module), "build.gradle").isFile()) return null;
    GradleFacet facet = new GradleFacet();
    facet.configuration.GRADLE_PROJECT_PATH = ":" + module.getName();
    return facet;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public static class Configuration {
    public String GRADLE_PROJECT_PATH;
  }
}
