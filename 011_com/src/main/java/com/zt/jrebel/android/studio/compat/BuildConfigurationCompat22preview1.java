/*
 * Implements BuildConfigurationCompat by reading the project's AndroidGradleBuildConfiguration
 * instance for Gradle settings and handing JDK selection to Jdks, so callers reach these settings
 * only through the interface.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.tools.idea.gradle.compiler.AndroidGradleBuildConfiguration;
import com.android.tools.idea.sdk.Jdks;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.pom.java.LanguageLevel;

import java.util.Arrays;
import java.util.List;

public class BuildConfigurationCompat22preview1 implements BuildConfigurationCompat {
  @Override
  public boolean useConfigurationOnDemand(Project project) {
    return AndroidGradleBuildConfiguration.getInstance(project).USE_CONFIGURATION_ON_DEMAND;
  }

  @Override
  public List<String> getExtraCommandLineOptions(Project project) {
    // The options array is wrapped by Arrays.asList, so the returned list is fixed-size and
    // callers cannot add or remove options from it.
    return Arrays.asList(AndroidGradleBuildConfiguration.getInstance(project).getCommandLineOptions());
  }

  @Override
  public Sdk chooseOrCreateJdk(LanguageLevel languageLevel) {
    return Jdks.chooseOrCreateJavaSdk(languageLevel);
  }
}
