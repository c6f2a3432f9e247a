/*
 * String keys for metrics event properties, such as "Time Install Total", plus values named after
 * the class process mode key.
 */
package com.zt.jrebel.android.metrics.json;

public abstract class MetricsProperties {
  public static final String TIME_INSTALL_TOTAL = "Time Install Total";


  public static final String CLASS_PROCESS_MODE = "Class Process Mode";


  public static final String UPDATED_CLASSES = "Updated Classes";
  public static final String UPDATED_ANDROID_RESOURCES = "Updated Android Resources";

  /**
   * Values whose names pair with CLASS_PROCESS_MODE: None, Full and Incremental.
   */
  public static final String CLASS_PROCESS_MODE_NONE = "None";
  public static final String CLASS_PROCESS_MODE_FULL = "Full";
  public static final String CLASS_PROCESS_MODE_INCREMENTAL = "Incremental";

}
