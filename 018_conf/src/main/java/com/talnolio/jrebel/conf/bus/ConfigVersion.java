package com.talnolio.jrebel.conf.bus;

/**
 * Version of configuration.
 */
public interface ConfigVersion {

  /** Version KEY */
  public static final String KEY = "rebel.properties.version";

  /** Version 1 Value */
  public static final String VERSION_1 = "1";

  /** Version 2 value */
  public static final String VERSION_2 = "2";

  /** Configuration code version. Version of configuration supported now. */
  public static final String CURRENT = ConfigVersion.VERSION_2;
}
