package org.jetbrains.android.facet;

import com.intellij.openapi.module.Module;

import java.io.File;

/**
 * Stand-in for the Android plug-in's AndroidFacet (Android Studio can't be had): a module is an Android module when
 * its directory holds src/main/AndroidManifest.xml, as a Gradle Android module does.
 */
public class AndroidFacet {
  private final Module module;

  AndroidFacet(Module module) {
    this.module = module;
  }

  public static AndroidFacet getInstance(Module module) {
    return new File(moduleDir(module), "src/main/AndroidManifest.xml").isFile() ? new AndroidFacet(module) : null;
  }

  public Module getModule() {
    return module;
  }

  public static File moduleDir(Module module) {
    return new File(module.getModuleFilePath()).getParentFile();
  }
}
