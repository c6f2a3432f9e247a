/*
 * Shared names used by RebelConf and RebelFileLayout: system property keys, environment variable
 * names, file names and the default turnaround time. RebelConf implements this interface so it can
 * use the names without qualification.
 */
package com.talnolio.javarebel.conf;

public interface RebelProperties {
  String PROPERTY_REBEL_BASE = "rebel.base";
  String ENV_VARIABLE_REBEL_BASE = "REBEL_BASE";

  String PROPERTY_REBEL_METADATA_PATH = "rebel.metadata.path";
  String PROPERTY_REBEL_USER = "rebel.user";

  String REBEL_PROPERTIES_FILENAME = "jrebel.properties";
  String PROPERTY_REBEL_PROPERTIES = "rebel.properties";

  String PROPERTY_REBEL_PREFERRED_LICENSE = "rebel.preferred.license";

  String PROPERTY_REBEL_LICENSE_SERVER_URL = "rebel.license.url";
  String PROPERTY_REBEL_LICENSE_EMAIL = "rebel.license.email";
  String PROPERTY_REBEL_LICENSE_PATH = "rebel.license";

  /**
   * Read as an environment variable through PropertyManager.getenv, whereas the PROPERTY_ twin
   * below is read through the property manager; either one can turn on test storage in RebelConf.
   */
  String SETTING_REBEL_METRICS_TEST = "REBEL_METRICS_USE_TEST_STORAGE";
  String PROPERTY_REBEL_METRICS_TEST = "rebel.metrics.use_test_storage";

  String PROPERTY_JREBEL_VERSION_FILENAME = "jrebel-version";

  String PROPERTY_REBEL_STATS_TIME = "rebel.stats.time";
  /**
   * Used by RebelConf when rebel.stats.time is not set.
   */
  int DEFAULT_TURNAROUND_TIME = 146;
}
