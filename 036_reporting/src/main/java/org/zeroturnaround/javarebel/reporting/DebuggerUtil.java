package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;

/**
 * The debugger usage that {@code stats.DebuggerStatsListener} stores in the preferences, as report properties.
 */
public class DebuggerUtil {

  public static Map<String, String> getDebuggerStats(ReadOnlyPreferences preferences) {
    Map<String, String> map = new HashMap<String, String>();
    PreferencesReaderUtil.fillMapIfAnyPresent(map, preferences, "debugger.used-ever", "debugger.used-today");
    for (String key : new String[] { "debugger.last-connected-time", "debugger.last-client" }) {
      String value = preferences.get(key);
      if (value != null) {
        map.put(key, value);
      }
    }
    return map;
  }
}
