package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

/** Stand-in for IntelliJ IDEA's ApplicationInfo: names the stand-in host as an IDEA 12. */
public class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() {
    return INSTANCE;
  }

  public String getVersionName() {
    return "IntelliJ IDEA (stand-in)";
  }

  public String getMajorVersion() {
    return "12";
  }

  public BuildNumber getBuild() {
    return new BuildNumber("IU", 123, 0);
  }
}
