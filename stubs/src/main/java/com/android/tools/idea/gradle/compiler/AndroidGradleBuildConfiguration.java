package com.android.tools.idea.gradle.compiler;

import com.intellij.openapi.project.Project;

/** Stand-in for Android Studio's AndroidGradleBuildConfiguration (Settings > Build > Compiler) of a project. */
public class AndroidGradleBuildConfiguration {
  public boolean USE_CONFIGURATION_ON_DEMAND = true;
  public boolean INSTANT_RUN = false;
  public String COMMAND_LINE_OPTIONS = "";

  public AndroidGradleBuildConfiguration(Project project) {
  }

  public static AndroidGradleBuildConfiguration getInstance(Project project) {
    return project.getService(AndroidGradleBuildConfiguration.class);
  }

  public String[] getCommandLineOptions() {
    return COMMAND_LINE_OPTIONS.trim().isEmpty() ? new String[0] : COMMAND_LINE_OPTIONS.trim().split("\\s+");
  }
}
