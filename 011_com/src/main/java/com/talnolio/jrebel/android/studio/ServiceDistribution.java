/*
 * Describes a distribution built from source, where the jar is a build output under
 * jr-android-service/build. Like the jar kind, it takes the license, lease, prefs, logs, data and
 * gradle paths from the shared layout, but isServiceBased reports true.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;
import java.nio.file.Path;

public class ServiceDistribution implements Distribution {

  private final File home;

  private final HomeLayout layout;

  public ServiceDistribution(File home, HomeLayout layout) {
    this.home = home;
    this.layout = layout;
  }

  @Override
  public File getHome() {
    return home;
  }

  @Override
  public HomeLayout getLayout() {
    return layout;
  }

  @Override
  public Path getLegacyLicensePath() {
    return layout.getLicenseFile().toPath();
  }

  @Override
  public Path getLicensePath() {
    return layout.getDedicatedLicenseFile().toPath();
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
    // The debug output is preferred whenever it exists; otherwise the release path is returned
    // without checking that it exists.
    if (hasDebugJar()) {
      return new File(home, "jr-android-service/build/outputs/debug/jr-android.jar");
    } else {
      return new File(home, "jr-android-service/build/outputs/release/jr-android.jar");
    }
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
  public File getGradleDir() {
    return layout.getGradleDir();
  }

  @Override
  public boolean isServiceBased() {
    return true;
  }

  /**
   * Checked on every call, so a debug build that appears later changes what getJarFile returns.
   */
  private boolean hasDebugJar() {
    return new File(home, "jr-android-service/build/outputs/debug/jr-android.jar").exists();
  }
}
