package com.android.tools.idea.gradle.project.model;

import com.android.builder.model.Variant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.android.facet.AndroidFacet;

/**
 * Stand-in for Android Studio's AndroidModuleModel (the synced Gradle model of a module): the selected variant is
 * "debug"; the application id is build.gradle's applicationId, else the manifest's package.
 */
public class AndroidModuleModel {
  private final File moduleDir;

  AndroidModuleModel(File moduleDir) {
    this.moduleDir = moduleDir;
  }

  public static AndroidModuleModel get(AndroidFacet facet) {
    return facet == null ? null : new AndroidModuleModel(AndroidFacet.moduleDir(facet.getModule()));
  }

  public Variant getSelectedVariant() {
    return () -> "debug";
  }

  public String getApplicationId() {
    String id = find(new File(moduleDir, "build.gradle"), "applicationId\\s+['\"]([^'\"]+)['\"]");
    return id != null ? id : find(new File(moduleDir, "src/main/AndroidManifest.xml"), "package=\"([^\"]+)\"");
  }

  private static String find(File file, String regex) {
    try {
      Matcher m = Pattern.compile(regex).matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      return m.find() ? m.group(1) : null;
    } catch (IOException e) {
      return null;
    }
  }
}
