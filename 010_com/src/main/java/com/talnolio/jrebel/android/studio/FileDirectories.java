package com.talnolio.jrebel.android.studio;

import java.io.File;

/**
 * Locations used by a distribution. In the jar and service distributions only the root and the jar
 * file depend on the distribution root; the rest come from a HomeLayout.
 */
public interface FileDirectories {

  /**
   * Returns root path of the distribution.
   *
   * @return Root path file.
   */
  File getRoot();

  /**
   * Returns the layout of JRebel Home.
   *
   * @return Layout.
   */
  HomeLayout getLayout();

  /**
   * Returns the legacy license file.
   *
   * @return Legacy {@code .lic} file.
   */
  File getLicenseFile();

  /**
   * Returns the dedicated license file.
   *
   * @return The dedicated {@code .lic} file.
   */
  File getDedicatedLicenseFile();

  /**
   * Returns the {@code offline.lease} file.
   *
   * @return {@code offline.lease} file.
   */
  File getOfflineLeaseFile();

  /**
   * Returns {@code .free} file.
   * @return {@code .free} file.
   */
  File getFreeFile();

  /**
   * Returns {@code .prefs} file.
   *
   * @return {@code .prefs} file.
   */
  File getPrefsFile();

  /**
   * Returns the location of .jar file.
   *
   * @return Jar file.
   */
  File getJarFile();


  /**
   * Returns the location of logs directory.
   *
   * @return logs path file.
   */
  File getLogsDir();

  /**
   * Returns the location of data directory.
   *
   * @return data path file.
   */
  File getDataDir();

  /**
   * Returns whether distribution is service-type.
   *
   * @return {@code true} if service type, {@code false} otherwise.
   */
  boolean isServiceBuild();

}
