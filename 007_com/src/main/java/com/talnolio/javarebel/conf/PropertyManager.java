package com.talnolio.javarebel.conf;

/**
 * Typed access to the properties a {@link PropertyResolver} resolves.
 */
public class PropertyManager {

  private final PropertyResolver propertyResolver;

  public PropertyManager(PropertyResolver propertyResolver) {
    this.propertyResolver = propertyResolver;
  }

  public static String getenv(String name) {
    return System.getenv(name);
  }

  public PropertyResolver getPropertyResolver() {
    return propertyResolver;
  }

  public String getProperty(String key) {
    String value = propertyResolver.getProperty(key);
    return value == null ? null : value.trim();
  }

  public String getString(String key, String defaultValue) {
    String value = getProperty(key);
    return value == null ? defaultValue : value;
  }

  public boolean getBoolean(String key) {
    return getBooleanOrDefault(key, false);
  }

  public boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = getProperty(key);
    return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
  }

  public int getInteger(String key, int defaultValue) {
    try {
      return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public long getLong(String key, long defaultValue) {
    try {
      return Long.parseLong(getString(key, String.valueOf(defaultValue)));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
