package com.intellij.openapi.projectRoots;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Stand-in for IntelliJ IDEA's Sdk: a JDK home; its name is the JDK's version (JAVA_VERSION of its release file). */
public class Sdk {
  private final String homePath;

  public Sdk(String homePath) {
    this.homePath = homePath;
  }

  public String getHomePath() {
    return homePath;
  }

  public String getName() {
    try {
      for (String line : Files.readAllLines(new File(homePath, "release").toPath())) {
        if (line.startsWith("JAVA_VERSION=")) return line.substring("JAVA_VERSION=".length()).replace("\"", "");
      }
    } catch (IOException e) {
      // no release file
    }
    return homePath;
  }

  public SdkTypeId getSdkType() {
    return (JavaSdkType) sdk -> new File(sdk.getHomePath(), "bin/java").getPath();
  }
}
