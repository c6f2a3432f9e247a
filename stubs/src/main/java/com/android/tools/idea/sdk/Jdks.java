package com.android.tools.idea.sdk;

import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.pom.java.LanguageLevel;

/** Stand-in for Android Studio's Jdks: the JDK chosen is the one the IDE runs on. */
public class Jdks {
  public static Sdk chooseOrCreateJavaSdk(LanguageLevel languageLevel) {
    return new Sdk(System.getProperty("java.home"));
  }
}
