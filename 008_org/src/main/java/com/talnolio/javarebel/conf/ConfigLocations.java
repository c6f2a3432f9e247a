package com.talnolio.javarebel.conf;

import java.io.File;

/**
 * Where licence files are looked for, in order of precedence.
 */
public final class ConfigLocations {

  /** The licence file the user chose (rebel.license), else jrebel.lic in the metadata folder. */
  public static String getUserConfigDir() {
    String license = LicensingConf.getLicense();
    return license != null ? license : new File(LicensingConf.getMetaDataDir(), "jrebel.lic").getPath();
  }

  /** The folder of the agent's jar. */
  public static String getSystemConfigDir() {
    File dir = LicensingConf.getRebelJarDir();
    return dir == null ? null : dir.getPath();
  }

  public static String getHomeConfigDir() {
    return System.getProperty("user.home");
  }
}
