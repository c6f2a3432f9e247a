package com.zt.jrebel.android.studio.compat;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;

import java.io.File;

/**
 * Files of the Android Studio installation that the service's Gradle runs use: the bundled Gradle and the local Maven
 * repository (both under the installation's gradle directory).
 */
public class StudioCompat {

  public String getBundledGradleHomePath(Project project) {
    File[] gradles = new File(PathManager.getHomePath(), "gradle").listFiles((dir, name) -> name.startsWith("gradle-"));
    return gradles == null || gradles.length == 0 ? null : gradles[0].getPath();
  }

  public File findAndroidStudioLocalMavenRepoPath() {
    File repo = new File(PathManager.getHomePath(), "gradle/m2repository");
    return repo.isDirectory() ? repo : null;
  }
}
