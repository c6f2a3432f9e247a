package org.zeroturnaround.javarebel.preferences;

/** Preferences shared by JRebel and the IDE plug-ins: typed values stored as bytes, changed in transactions. */
public interface Preferences extends ReadOnlyPreferences {

  PreferencesSnapshot snapshot();

  void run(PreferencesTransaction op);

  void put(String key, String value);

  void putInt(String key, int value);

  void putLong(String key, long value);

  void putBoolean(String key, boolean value);

  void putBytes(String key, byte[] value);

  void remove(String key);

  void clear();

  void setWritingEnabled(boolean isEnabled);
}
