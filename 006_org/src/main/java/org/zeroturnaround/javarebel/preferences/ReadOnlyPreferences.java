package org.zeroturnaround.javarebel.preferences;

import java.util.List;

/** Read access to preferences. */
public interface ReadOnlyPreferences {

  List<String> keys();

  boolean containsKey(String key);

  byte[] getBytes(String key);

  byte[] getBytes(String key, byte[] defaultValue);

  String get(String key);

  String get(String key, String defaultValue);

  long getLong(String key, long defaultValue);

  int getInt(String key, int defaultValue);

  Boolean getBoolean(String key);

  boolean getBoolean(String key, boolean defaultValue);
}
