/*
 * Static helpers that read licensing settings through RebelConf, locate the agent's home and
 * metadata directories, and build the user-agent string for licensing requests. The
 * fatal-licensing and exit-eval flags are read once at class load, with false as their default.
 * The other getters ask RebelConf on every call, so they see later property changes.
 */
package com.talnolio.javarebel.conf;

import com.talnolio.javarebel.MachineGuid;

import java.io.File;

import org.zeroturnaround.javarebel.AgentLocatorFactory;

/**
 * Gather here common settings like Licensing. 
 *  
 */
public final class LicenseSettings implements LicenseKeys {

  /**
   * Cached during class initialization, so later changes to the property are not seen.
   */
  private static final boolean fatalLicensing = RebelConf.getBooleanOrDefault(PROPERTY_REBEL_FATAL_LICENSING, false);
  private static final boolean exitEval = RebelConf.getBooleanOrDefault(PROPERTY_REBEL_EXIT_EVAL, false);

  private static boolean isFatalLicensing() {
    return fatalLicensing;
  }
  
  private static boolean isExitEval() {
    return exitEval;
  }

  public static String getLicenseUrl() {
    return RebelConf.getProperty(PROPERTY_REBEL_LICENSE_SERVER_URL);
  }

  public static String getLicenseEmail() {
    return RebelConf.getProperty(PROPERTY_REBEL_LICENSE_EMAIL);
  }

  public static String getLicensePath() {
    return RebelConf.getProperty(PROPERTY_REBEL_LICENSE_PATH);
  }

  /**
   * Passes 1 as the default value to RebelConf.getInteger.
   */
  public static int getPreferredLicense() {
    return RebelConf.getInteger(PROPERTY_REBEL_PREFERRED_LICENSE, 1);
  }

  /**
   * Returns null when the agent locator has no jar path, and otherwise the directory that holds
   * the jar.
   */
  public static File getRebelHomeDir() {
    File rebelJarPath = null;
    if((rebelJarPath = AgentLocatorFactory.getInstance().getRebelJarPath()) == null)
      return null;
    
    return rebelJarPath.getParentFile();
  }

  public static File getMetaDataDir() {
    return RebelFileLayout.getPreferredMetaDataDir();
  }

  public static String getLicensingUserAgent() {
    String email = RebelConf.getProperty(PROPERTY_REBEL_LICENSE_EMAIL);
    String machineGuid = MachineGuid.getGuid();
    // String.format prints a null email or GUID as the text null, so the string is always built.
    return String.format("JRebel-Licensing/%s; Email:%s; Guid:%s", RebelConf.getRebelVersion(), email, machineGuid);
  }

}
