/*
 * Records which JVM languages are reported as loaded, and reads them back for reporting. For an
 * item under the "loaded" key, the reported value itself becomes a preference key set to "true",
 * and an in-memory set makes sure each value is written at most once per listener instance. The
 * static helpers work only with the six "languages.*" keys. A reported value therefore shows up in
 * getJvmLangStats only if it equals one of those keys.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

/**
 * Listener which reports used JVM languages found in application stack
 */
public class JVMLanguageStatsListener implements StatisticsCollector.ItemAddedListener {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  public static final String TYPE = "jvm-language-metrics";

  public static final String RELOAD_KEY = "loaded";

  private static final String KOTLIN = "languages.kotlin";

  private static final String SCALA = "languages.scala";

  private static final String JAVA = "languages.java";

  private static final String GROOVY = "languages.groovy";

  private static final String JRUBY = "languages.jruby";

  private static final String CLOJURE = "languages.clojure";

  /**
   * Values are added and never removed, so a repeated report of the same language within this
   * instance neither logs nor writes again.
   */
  private Set<String> localCache = new HashSet<String>();

  private Preferences prefs;

  public JVMLanguageStatsListener(Preferences prefs) {
    this.prefs = prefs;
  }

  /**
   * Stores each loaded language in preferences, once per language within this process.
   */
  @Override
  public void itemAdded(String key, String value) {
    // The key test runs first, so items under other keys never enter the cache; add returns false
    // for a value already seen, which skips the log and the put.
    if (RELOAD_KEY.equals(key) && localCache.add(value)) {
      log.info("JVM language: " + value + " detected.");
      prefs.put(value, "true");
    }
  }

  @Override
  public String getType() {
    return TYPE;
  }

  /**
   * Returns the preference keys of all tracked languages.
   */
  public static List<String> getRemovableProperties() {
    // The same six keys that getJvmLangStats reads, in a different order; the order carries no
    // meaning here.
    return Arrays.asList(KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY);
  }

  public static Map<String, String> getJvmLangStats(PreferencesSnapshot preferences) {
    Map<String, String> map = new HashMap<String, String>();
    // Which of the six keys are copied, and under what condition, is decided by
    // PreferencesReaderUtil; the map stays empty if it adds nothing.
    PreferencesReaderUtil.fillMapIfAnyPresent(map, preferences, KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY);
    return map;
  }
}
