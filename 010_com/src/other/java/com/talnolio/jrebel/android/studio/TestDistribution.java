/*
 * Wraps another FileDirectories for test runs; JRebelPaths sets it up when
 * jr-android-test-runner.jar is present. Root, layout, prefs and jar lookups go to the delegate.
 * License, offline lease, free, log and data lookups throw UnsupportedOperationException, with
 * messages pointing to the system properties tests are expected to set.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;

public class TestDistribution implements FileDirectories {

  private final FileDirectories delegate;

  public TestDistribution(FileDirectories delegate) {
    this.delegate = delegate;
  }

  @Override
  public File getLicenseFile() {
    throw new UnsupportedOperationException("Tests should not use get legacy license location.");
  }

  @Override
  public File getDedicatedLicenseFile() {
    throw new UnsupportedOperationException("Tests should set -DlicenseFile property.");
  }

  @Override
  public File getOfflineLeaseFile() {
    throw new UnsupportedOperationException("Offline License Server is not supported for tests.");
  }

  @Override
  public File getFreeFile() {
    throw new UnsupportedOperationException("Free is not supported for tests.");
  }

  @Override
  public File getLogsDir() {
    throw new UnsupportedOperationException("Tests should set -DlogsDir property.");
  }

  @Override
  public File getDataDir() {
    throw new UnsupportedOperationException("Tests should set -DdataDir property.");
  }

  @Override
  public boolean isServiceBuild() {
    // Reports a service build whatever the delegate is, including a JarDistribution.
    return true;
  }

  @Override
  public File getRoot() {
    return delegate.getRoot();
  }

  @Override
  public HomeLayout getLayout() {
    return delegate.getLayout();
  }

  @Override
  public File getPrefsFile() {
    return delegate.getPrefsFile();
  }

  @Override
  public File getJarFile() {
    return delegate.getJarFile();
  }
}
