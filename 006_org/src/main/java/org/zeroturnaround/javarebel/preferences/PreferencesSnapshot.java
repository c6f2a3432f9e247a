package org.zeroturnaround.javarebel.preferences;

import java.util.List;

/** Preferences as they were when the snapshot was taken. */
public class PreferencesSnapshot implements ReadOnlyPreferences {
  private final ReadOnlyPreferences prefs;

  public PreferencesSnapshot(ReadOnlyPreferences prefs) {
    this.prefs = prefs;
  }

  public List<String> keys() {
    return prefs.keys();
  }

  public boolean containsKey(String key) {
    return prefs.containsKey(key);
  }

  public byte[] getBytes(String key) {
    return prefs.getBytes(key);
  }

  public byte[] getBytes(String key, byte[] defaultValue) {
    return prefs.getBytes(key, defaultValue);
  }

  public String get(String key) {
    return prefs.get(key);
  }

  public String get(String key, String defaultValue) {
    return prefs.get(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return prefs.getLong(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return prefs.getInt(key, defaultValue);
  }

  public Boolean getBoolean(String key) {
    return prefs.getBoolean(key);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return prefs.getBoolean(key, defaultValue);
  }
}
