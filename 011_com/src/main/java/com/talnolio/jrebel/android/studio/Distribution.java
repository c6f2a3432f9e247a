package com.talnolio.jrebel.android.studio;

import java.io.File;
import java.nio.file.Path;

/**
 * Knows about the layout of the distribution directory and how the files are named for a specific distribution type.
 */
public interface Distribution {

  /**
   * Directory of the distribution
   */
  File getHome();

  HomeLayout getLayout();

  /**
   * Both concrete distributions map this to the older license file in the home layout.
   * getLicensePath maps to the dedicated one.
   */
  Path getLegacyLicensePath();

  Path getLicensePath();

  File getOfflineLeaseFile();

  File getFreeFile();

  /**
   * The directory where logs should be written to
   */
  File getLogsDir();

  /**
   * Data directory
   */
  File getDataDir();

  /**
   * Location of the gradle directory
   */
  File getGradleDir();

  /**
   * True for service-based and test distributions.
   */
  boolean isServiceBased();

  File getPrefsFile();

  File getJarFile();

}
