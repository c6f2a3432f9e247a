/*
 * Keeps a fixed set of environment statistics in preferences from one run to the next. store keeps
 * only the whitelisted keys from the incoming map, serialises them as one JSON string, and writes
 * that string together with a separate "startup-mode" entry in a single transaction. load rebuilds
 * the map from that JSON and overlays the separate startup-mode value. If nothing was stored yet,
 * it returns the whitelist keys with null values, less four of them.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class StatsPersister {
	
  /**
   * The keys are the whitelist that store filters against. Every value is null, so the default map
   * from getDefaultProperties holds only null-valued entries.
   */
  private static final Map<String, Object> PROPS_TO_STORE = Collections.unmodifiableMap(getDefaultValues());
  private static final String KEY_STORED_PROPS = "stats.stored.props";
  private final Preferences preferences;

  /**
   * LinkedHashMap keeps insertion order, and the copy made in getDefaultProperties keeps that
   * order too.
   */
  private static Map<String, Object> getDefaultValues() {
    Map<String, Object> props = new LinkedHashMap<String, Object>();
    props.put("log.agent.level", null);
    props.put("native-agent", null);
    props.put("jrebel-core", null);
    props.put("jrebel-version", null);
    props.put("jvm.version", null);
    props.put("jvm.generation", null);
    props.put("jvm.vendor", null);
    props.put("jvm.bitness", null);
    props.put("jvm.name", null);
    props.put("jvm.version.runtime", null);
    props.put("os.name", null);
    props.put("os.arch", null);
    props.put("startup-mode", null);
    return props;
  }

  public StatsPersister(Preferences preferences) {
    this.preferences = preferences;
  }

  public void store(Map<String, Object> properties) {
    JSONObject store = new JSONObject();
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      if (PROPS_TO_STORE.containsKey(entry.getKey())) {
        store.put(entry.getKey(), entry.getValue());
      }
    }
    // startup-mode is also written under its own key. String.valueOf turns a missing value into
    // the text "null" rather than skipping it.
    preferences.run(new PreferencesTransaction().
            put(KEY_STORED_PROPS, store.toString()).
            put("startup-mode", String.valueOf(properties.get("startup-mode"))));
  }

  public Map<String, Object> load() {
    PreferencesSnapshot snapshot = preferences.snapshot();
    String storedPropsJson = snapshot.get(KEY_STORED_PROPS);
    if (storedPropsJson != null) {
      Map<String, Object> map = new JSONObject(storedPropsJson).toMap();
      // The separately stored startup-mode overrides any value from the JSON, and falls back to
      // null if that key is absent.
      map.put("startup-mode", snapshot.get("startup-mode", null));
      return map;
    } else {
      return getDefaultProperties();
    }
  }

  private Map<String, Object> getDefaultProperties() {
    // The copy is needed because PROPS_TO_STORE cannot be changed. With 13 keys, removing these 4
    // leaves 9 entries, each mapped to null.
    Map<String, Object> map = new LinkedHashMap<String, Object>(PROPS_TO_STORE);
    map.remove("jrebel-core");
    map.remove("jrebel-version");
    map.remove("os.name");
    map.remove("os.arch");
    return map;
  }

}
