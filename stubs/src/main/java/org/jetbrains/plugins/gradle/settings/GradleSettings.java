package org.jetbrains.plugins.gradle.settings;

import com.intellij.openapi.project.Project;

/** Stand-in for the Gradle plug-in's GradleSettings of a project: offline work is off unless a test sets it. */
public class GradleSettings {
  private boolean offlineWork;

  public GradleSettings(Project project) {
  }

  public static GradleSettings getInstance(Project project) {
    return project.getService(GradleSettings.class);
  }

  public boolean isOfflineWork() {
    return offlineWork;
  }

  public void setOfflineWork(boolean offlineWork) {
    this.offlineWork = offlineWork;
  }
}
