/*
 * Shared names for system properties, an environment variable, file names and a default, used by
 * the configuration classes. LicenseKeys extends this interface and LicenseSettings implements
 * that, so both use these names unqualified.
 */
package com.talnolio.javarebel.conf;

public interface RebelProperties {

  public static final String PROPERTY_REBEL_BASE = "rebel.base";
  /**
   * Environment fallback that RebelFileLayout reads when the rebel.base system property is absent.
   */
  public static final String ENV_VARIABLE_REBEL_BASE = "REBEL_BASE";
  /**
   * RebelFileLayout checks this first and uses it only if the directory is writable.
   */
  public static final String PROPERTY_REBEL_METADATA_PATH = "rebel.metadata.path";
  public static final String PROPERTY_REBEL_USER = "rebel.user";

  public static final String REBEL_PROPERTIES_FILENAME = "jrebel.properties";
  public static final String PROPERTY_REBEL_PROPERTIES = "rebel.properties";
  public static final String REBEL_PROPERTIES_VERSION = "rebel.properties.version";

  public static final String PROPERTY_REBEL_PREFERRED_LICENSE = "rebel.preferred.license";
  public static final String PROPERTY_REBEL_LICENSE_SERVER_URL = "rebel.license.url";
  public static final String PROPERTY_REBEL_LICENSE_EMAIL = "rebel.license.email";
  /**
   * Read by LicenseSettings.getLicensePath; the key itself is just rebel.license.
   */
  public static final String PROPERTY_REBEL_LICENSE_PATH = "rebel.license";

  public static final String SETTING_REBEL_METRICS_TEST = "REBEL_METRICS_USE_TEST_STORAGE";
  public static final String PROPERTY_REBEL_METRICS_TEST = "rebel.metrics.use_test_storage";

  public static final String PROPERTY_JREBEL_VERSION_FILENAME = "jrebel-version";

  public static final String PROPERTY_REBEL_STATS_TIME = "rebel.stats.time";

  public static final int DEFAULT_TURNAROUND_TIME = 146; // 0x92

  public static final String PROPERTY_REBEL_PROJECTPATH_PREFIX = "rebel.projectpath.";
}
