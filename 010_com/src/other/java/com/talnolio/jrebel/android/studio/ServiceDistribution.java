/*
 * Describes a distribution built from source. JRebelPaths chooses it when the root has a
 * jr-android-service/build folder but no jr-android.jar. The jar is looked up in the build
 * outputs, and all other locations come from the HomeLayout, as in JarDistribution.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;

public class ServiceDistribution implements FileDirectories {

  private final File root;

  private final HomeLayout layout;

  public ServiceDistribution(File root, HomeLayout layout) {
    this.root = root;
    this.layout = layout;
  }

  @Override
  public File getRoot() {
    return root;
  }

  @Override
  public HomeLayout getLayout() {
    return layout;
  }

  @Override
  public File getLicenseFile() {
    return layout.getLicenseFile();
  }

  @Override
  public File getDedicatedLicenseFile() {
    return layout.getDedicatedLicenseFile();
  }

  @Override
  public File getOfflineLeaseFile() {
    return layout.getOfflineLeaseFile();
  }

  @Override
  public File getFreeFile() {
    return layout.getFreeFile();
  }

  @Override
  public File getPrefsFile() {
    return layout.getPrefsFile();
  }

  @Override
  public File getJarFile() {
    // The debug jar wins whenever it exists; otherwise the release path is returned without
    // checking that the file exists.
    if (isDebugBuild()) {
      return new File(root, "jr-android-service/build/outputs/debug/jr-android.jar");
    }
    return new File(root, "jr-android-service/build/outputs/release/jr-android.jar");
  }

  @Override
  public File getLogsDir() {
    return layout.getLogsDir();
  }

  @Override
  public File getDataDir() {
    return layout.getDataDir();
  }

  @Override
  public boolean isServiceBuild() {
    return true;
  }

  private boolean isDebugBuild() {
    // Checked on each call, so a debug build made after startup changes the answer.
    return new File(root, "jr-android-service/build/outputs/debug/jr-android.jar").exists();
  }
}
