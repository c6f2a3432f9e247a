/*
 * Describes a distribution shipped as a single jar in its home directory. Only getHome and
 * getJarFile use that directory. The license, lease, prefs, logs, data and gradle paths come from
 * the shared layout, and isServiceBased reports false.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;
import java.nio.file.Path;

public class JarDistribution implements Distribution {

  private final File home;

  private final HomeLayout layout;

  public JarDistribution(File home, HomeLayout layout) {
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
  public File getPrefsFile() {
    return layout.getPrefsFile();
  }

  @Override
  public File getFreeFile() {
    return layout.getFreeFile();
  }

  @Override
  public File getJarFile() {
    // The same file name that DistributionFactory checks to choose this kind, so the jar existed
    // when the factory created this instance.
    return new File(home, "jr-android.jar");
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
    return false;
  }

}
