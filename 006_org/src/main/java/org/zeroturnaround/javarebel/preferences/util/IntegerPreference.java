package org.zeroturnaround.javarebel.preferences.util;

/** A int preference under one key. */
public class IntegerPreference {
  private final PreferenceAdapterFactory factory;
  private final String key;
  private final int defaultValue;

  IntegerPreference(PreferenceAdapterFactory factory, String key, int defaultValue) {
    this.factory = factory;
    this.key = key;
    this.defaultValue = defaultValue;
  }

  public boolean isPresent() {
    return factory.getPrefs().containsKey(key);
  }

  public int getValue() {
    return factory.getPrefs().getInt(key, defaultValue);
  }

  public void setValue(int value) {
    factory.getPrefs().putInt(key, value);
  }

  public void increment() {
    setValue(getValue() + 1);
  }

  public void remove() {
    factory.getPrefs().remove(key);
  }
}
