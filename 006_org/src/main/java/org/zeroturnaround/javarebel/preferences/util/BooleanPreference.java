package org.zeroturnaround.javarebel.preferences.util;

/** A boolean preference under one key. */
public class BooleanPreference {
  private final PreferenceAdapterFactory factory;
  private final String key;
  private final boolean defaultValue;

  BooleanPreference(PreferenceAdapterFactory factory, String key, boolean defaultValue) {
    this.factory = factory;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public boolean isPresent() {
    return factory.getPrefs().containsKey(key);
  }

  public Boolean getValue() {
    return factory.getPrefs().getBoolean(key, defaultValue);
  }

  public void setValue(boolean value) {
    factory.getPrefs().putBoolean(key, value);
  }
}
