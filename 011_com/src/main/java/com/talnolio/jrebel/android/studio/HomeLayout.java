/*
 * Names the fixed files and subdirectories under one home directory; each getter builds a new File
 * from that root without checking that it exists or creating it.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;

/**
 * Files and directories inside the JRebel for Android home directory.
 */
public class HomeLayout {

  private final File homeDir;

  public HomeLayout(File homeDir) {
    this.homeDir = homeDir;
  }

  public File getGlobalIdeConfigFile() {
    return new File(homeDir, "jrebel-android-global-ide.conf");
  }

  public File getLicenseFile() {
    return new File(homeDir, "jrebel-android.lic");
  }

  /**
   * This file is separate from the one getLicenseFile returns; the distributions map the two to
   * the current and legacy license paths.
   */
  public File getDedicatedLicenseFile() {
    return new File(homeDir, "jrebel-android-dedicated.lic");
  }

  public File getOfflineLeaseFile() {
    return new File(homeDir, "offline.lease");
  }

  public File getFreeFile() {
    return new File(homeDir, "jrebel-android.free");
  }

  public File getPrefsFile() {
    return new File(homeDir, "jrebel-android.prefs");
  }

  public File getActivationConfigFile() {
    return new File(homeDir, "activation.conf");
  }

  /**
   * Log directory
   */
  public File getLogsDir() {
    return new File(homeDir, "logs");
  }

  public File getDataDir() {
    return new File(homeDir, "data");
  }

  public File getGradleDir() {
    return new File(homeDir, "gradle");
  }

  public File getDistributionsDir() {
    return new File(homeDir, "distributions");
  }

  /**
   * The root exactly as passed to the constructor; the other getters resolve against it.
   */
  public File getHomeDir() {
    return homeDir;
  }

  public File getPreinstallPropertiesFile() {
    return new File(homeDir, "activation.preinstall.properties");
  }

}
