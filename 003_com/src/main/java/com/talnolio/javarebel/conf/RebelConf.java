/*
 * Holds process-wide configuration read through one shared static PropertyManager built over a
 * PropertyResolver. The feature flag, user, metrics test environment setting and turnaround time
 * are read once during class initialization, so their getters never see later changes to the
 * underlying properties. hasTestStorage, useTestStorage, hasAnyLicensingProperty and the generic
 * getters query the manager on each call. The version is resolved on first request and then
 * cached.
 */
package com.talnolio.javarebel.conf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RebelConf implements RebelProperties {

  private static final Logger log = LoggerFactory.getLogger("ConfigProperties");

  /**
   * Declared before the fields that read from it because static initializers run in textual order;
   * moved below them, those fields would read a null manager and class initialization would fail.
   */
  private static final PropertyManager propertyManager = new PropertyManager(new PropertyResolver());

  private static final boolean featureFlagEnabled = propertyManager.getBoolean("rebel.ide.featureflag");

  private static String rebelVersion;
  /**
   * Falls back to the JVM's user.name when rebel.user is not set.
   */
  private static final String rebelUser = propertyManager.getString(PROPERTY_REBEL_USER, System.getProperty("user.name"));
  private static final String rebelMetricsTestSetting = PropertyManager.getenv(SETTING_REBEL_METRICS_TEST);
  private static final int turnaroundTime;

  static {
    // Falls back to DEFAULT_TURNAROUND_TIME (146) when rebel.stats.time is not set.
    turnaroundTime = propertyManager.getInteger(PROPERTY_REBEL_STATS_TIME, DEFAULT_TURNAROUND_TIME);
  }

  /**
   * @return true if ide feature flag is enabled, otherwise false
   */
  public static boolean isFeatureFlagEnabled() {
    return featureFlagEnabled;
  }

  public static int turnaroundTime() {
    return turnaroundTime;
  }

  public static boolean hasTestStorage() {
    // Tests only presence, not truth: REBEL_METRICS_USE_TEST_STORAGE=false makes this true, while
    // useTestStorage returns false for it because Boolean.valueOf("false") is false.
    return propertyManager.getString(PROPERTY_REBEL_METRICS_TEST, null) != null || rebelMetricsTestSetting != null;
  }

  public static boolean useTestStorage() {
    // The property is checked before the environment setting, which decides only which message is
    // logged; an unset environment setting gives Boolean.valueOf(null), which is false.
    if (propertyManager.getBoolean(PROPERTY_REBEL_METRICS_TEST)) {
      log.info("Using JRebel test metrics property. All metrics will be redirected to a test project.");
      return true;
    } else if (Boolean.valueOf(rebelMetricsTestSetting)) {
      log.info("Using JRebel test metrics settings. All metrics will be redirected to a test project.");
      return true;
    } else {
      return false;
    }
  }

  public static String getRebelUser() {
    return rebelUser;
  }

  /**
   * Synchronized so that concurrent first calls resolve and assign the cached value one at a time;
   * after the first call the field is never null, so the lookup is not repeated.
   */
  public synchronized static String getRebelVersion() {
    if (rebelVersion == null) {
      rebelVersion = RebelConf.class.getPackage().getSpecificationVersion();
      // A package without a specification version in its manifest yields null, which is replaced
      // by "Unknown".
      if (rebelVersion == null) {
        rebelVersion = "Unknown";
      }
    }
    return rebelVersion;
  }

  public static boolean hasAnyLicensingProperty() {
    // Stops at the first of the three license keys whose value is non-null; any non-null value
    // counts, even a blank one.
    for (String key : new String[] {PROPERTY_REBEL_LICENSE_SERVER_URL, PROPERTY_REBEL_LICENSE_EMAIL, PROPERTY_REBEL_LICENSE_PATH}) {
      String val = getProperty(key);
      if (val != null) {
        return true;
      }
    }
    return false;
  }

  public static PropertyManager getPropertyManager() {
    return propertyManager;
  }

  public static RebelPropertyResolver getPropertyResolver() {
    return propertyManager.getPropertyResolver();
  }

  /**
   * Reads through the shared manager at call time, unlike the values cached in the static fields
   * above.
   */
  public static String getProperty(String key) {
    return propertyManager.getProperty(key);
  }

  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    return propertyManager.getBooleanOrDefault(key, defaultValue);
  }

  public static String getString(String key, String defaultValue) {
    return propertyManager.getString(key, defaultValue);
  }

  public static int getInteger(String key, int defaultValue) {
    return propertyManager.getInteger(key, defaultValue);
  }

  public static long getLong(String key, long defaultVal) {
    return propertyManager.getLong(key, defaultVal);
  }
}
