package org.zeroturnaround.javarebel.preferences.util;

import org.zeroturnaround.javarebel.preferences.Preferences;

/** Hands out typed views of single preferences over the store {@link #getPrefs()} gives. */
public abstract class PreferenceAdapterFactory {

  public abstract Preferences getPrefs();

  public BooleanPreference getBooleanPref(String key, boolean defaultValue) {
    return new BooleanPreference(this, key, defaultValue);
  }

  public IntegerPreference getIntegerPref(String key, int defaultValue) {
    return new IntegerPreference(this, key, defaultValue);
  }

  public LongPreference getLongPref(String key, long defaultValue) {
    return new LongPreference(this, key, defaultValue);
  }

  public StringPreference getStringPref(String key, String defaultValue) {
    return new StringPreference(this, key, defaultValue);
  }
}
