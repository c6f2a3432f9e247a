/*
 * Names the fixed files and folders inside the JRebel home directory, each built as a new File
 * under root. No method checks that the path exists.
 */
package com.talnolio.jrebel.android.studio;

import java.io.File;

public class HomeLayout {

  private final File root;

  /**
   * JRebelPaths passes either the jrebelAndroidHomeDir property or the .jrebel-android folder in
   * the user's home directory.
   */
  public HomeLayout(File root) {
    this.root = root;
  }

  public File getGlobalIdeConfFile() {
    return new File(root, "jrebel-android-global-ide.conf");
  }

  public File getLicenseFile() {
    return new File(root, "jrebel-android.lic");
  }

  public File getDedicatedLicenseFile() {
    return new File(root, "jrebel-android-dedicated.lic");
  }

  public File getOfflineLeaseFile() {
    return new File(root, "offline.lease");
  }

  public File getFreeFile() {
    return new File(root, "jrebel-android.free");
  }

  public File getPrefsFile() {
    return new File(root, "jrebel-android.prefs");
  }

  public File getActivationConfFile() {
    return new File(root, "activation.conf");
  }

  public File getLogsDir() {
    // With a root of ~/.jrebel-android this is ~/.jrebel-android/logs, which JarDistribution and
    // ServiceDistribution return as their logs directory.
    return new File(root, "logs");
  }

  public File getDataDir() {
    return new File(root, "data");
  }

  public File getDistributionsDir() {
    return new File(root, "distributions");
  }

  public File getRoot() {
    return root;
  }
}
