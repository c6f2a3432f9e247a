package org.zeroturnaround.javarebel.preferences.util;

/** A long preference under one key. */
public class LongPreference {
  private final PreferenceAdapterFactory factory;
  private final String key;
  private final long defaultValue;

  LongPreference(PreferenceAdapterFactory factory, String key, long defaultValue) {
    this.factory = factory;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public boolean isPresent() {
    return factory.getPrefs().containsKey(key);
  }

  public long getValue() {
    return factory.getPrefs().getLong(key, defaultValue);
  }

  public void setValue(long value) {
    factory.getPrefs().putLong(key, value);
  }

  public void remove() {
    factory.getPrefs().remove(key);
  }
}
