package org.zeroturnaround.javarebel.preferences.util;

/** A String preference under one key. */
public class StringPreference {
  private final PreferenceAdapterFactory factory;
  private final String key;
  private final String defaultValue;

  StringPreference(PreferenceAdapterFactory factory, String key, String defaultValue) {
    this.factory = factory;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public boolean isPresent() {
    return factory.getPrefs().containsKey(key);
  }

  public String getValue() {
    return factory.getPrefs().get(key, defaultValue);
  }

  public void setValue(String value) {
    factory.getPrefs().put(key, value);
  }
}
