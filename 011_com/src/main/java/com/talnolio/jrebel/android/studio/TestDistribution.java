/*
 * Wraps another distribution for test runs. Home, layout, prefs file and jar come from the wrapped
 * distribution. Every other path getter throws UnsupportedOperationException, with a message
 * saying what tests should do instead, often naming a system property to set.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;
import java.nio.file.Path;

public class TestDistribution implements Distribution {
  private final Distribution delegate;

  public TestDistribution(Distribution delegate) {
    this.delegate = delegate;
  }

  @Override
  public Path getLegacyLicensePath() {
    throw new UnsupportedOperationException("Tests should not use get legacy license location.");
  }

  @Override
  public Path getLicensePath() {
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
  public File getGradleDir() {
    throw new UnsupportedOperationException("Tests should set -DjRebelGradleRootDir property.");
  }

  @Override
  public boolean isServiceBased() {
    // Reports true whatever the wrapped distribution returns.
    return true;
  }

  @Override
  public File getHome() {
    return delegate.getHome();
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
    // The jar location follows the wrapped kind, e.g. the debug or release build output of a
    // service distribution.
    return delegate.getJarFile();
  }
}
