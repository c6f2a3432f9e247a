package com.zt.jrebel.android.studio.compat;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.pom.java.LanguageLevel;

import java.util.List;

/**
 * The project's build settings of Android Studio that the service's Gradle runs take over.
 */
public interface BuildConfigurationCompat {

  boolean useConfigurationOnDemand(Project project);

  List<String> getExtraCommandLineOptions(Project project);

  Sdk chooseOrCreateJdk(LanguageLevel languageLevel);
}
