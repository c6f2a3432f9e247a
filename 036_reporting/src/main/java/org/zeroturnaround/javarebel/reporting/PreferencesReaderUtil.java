package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;

/**
 * Copies preference values into report properties.
 */
public class PreferencesReaderUtil {

  /**
   * When any of the keys is set, puts all of them into the map (the ones not set as "false").
   */
  public static void fillMapIfAnyPresent(Map<String, String> map, ReadOnlyPreferences preferences, String... keys) {
    boolean anyPresent = false;
    for (String key : keys) {
      anyPresent |= preferences.get(key) != null;
    }
    if (anyPresent) {
      for (String key : keys) {
        map.put(key, preferences.get(key, "false"));
      }
    }
  }
}
