/*
 * Keeps metric properties in Preferences so they can be served later. updateCacheValues takes a
 * map from another provider and, in one PreferencesTransaction, removes the previously cached
 * entries and writes the new ones, a JSON list of their keys and the current time. get decodes the
 * listed entries, or returns an empty map when the stored time is missing or older than one week.
 * A static counter shared by all instances makes shouldUpdate true only until the first successful
 * update.
 */
package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class CachedMetricsProvider implements AdditionalMetricsPropertiesProvider {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CachedMetricsProvider.class);

  private static final String REMOTE_METRICS_CACHE_PREFIX = "remote-metrics-cache.";
  static final String REMOTE_METRICS_CACHE_TIMESTAMP_KEY = prefix("cache_timestamp");
  static final String REMOTE_METRICS_CACHED_KEYS_LIST_KEY = prefix("cached_keys");
  // one week
  private static final int REMOTE_METRICS_CACHE_TIMEOUT = 7 * 24 * 60 * 60 * 1000;

  static final AtomicInteger totalUpdatesCounter = new AtomicInteger(0);

  private final Preferences prefs;

  /**
   * Simple provider of cached values of previously stored properties.
   */
  public CachedMetricsProvider(Preferences prefs) {
    this.prefs = prefs;
  }

  @Override
  public Map<String, Object> get() {
    Map<String, Object> res = new HashMap<>();

    if (isCacheStale()) {
      log.info("Cache is stale, not using.");
    } else {
      // read values
      for (String key : readCachedKeys()) {
        String actualKey = prefix(key);
        String mapEntry = prefs.get(actualKey);
        if (mapEntry != null) {
          // Values were written with JSONObject.valueToString, so a stored "true" decodes back to
          // Boolean.TRUE and numeric text decodes back to a number; listed keys with no stored
          // entry are skipped.
          Object actualValue = JSONObject.stringToValue(mapEntry);
          res.put(key, actualValue);
        }
      }
      log.trace("Read values from cache: {}", res);
    }

    return res;
  }

  public boolean updateCacheValues(AdditionalMetricsPropertiesProvider source) {
    long timestamp = System.currentTimeMillis();
    Map<String, Object> values = source.get();

    // An empty source map leaves the cache, timestamp and counter untouched and returns false, so
    // shouldUpdate keeps allowing another attempt.
    if (!values.isEmpty()) {
      // The old key list is read before anything is written, so keys absent from the new map are
      // removed rather than left behind.
      List<String> cachedKeys = readCachedKeys();
      PreferencesTransaction transaction = new PreferencesTransaction();
      // delete previous keys
      for (String key : cachedKeys) {
        String mapEntry = prefix(key);
        transaction.remove(mapEntry);
      }
      // write new values
      for (String key : values.keySet()) {
        String mapEntry = prefix(key);
        transaction.put(mapEntry, JSONObject.valueToString(values.get(key)));
      }
      writeCachedKeys(values.keySet(), transaction);
      // also write the timestamp to ensure the cache will be stale in future
      transaction.putLong(REMOTE_METRICS_CACHE_TIMESTAMP_KEY, timestamp);
      prefs.run(transaction);
      log.trace("Updated cached values from {}", values);
      totalUpdatesCounter.incrementAndGet();
      return true;
    } else {
      log.trace("Cache not update as no values were provided {}", values);
      return false;
    }
  }

  public boolean shouldUpdate() {
    // only update once
    return totalUpdatesCounter.get() == 0;
  }

  /**
   * The timeout is 7*24*60*60*1000 = 604800000 ms, which fits in an int; a stamp exactly that old
   * is not yet stale because the check is strictly greater.
   */
  boolean isCacheStale() {
    long now = System.currentTimeMillis();
    final long stored = getTimestamp();
    // a missing timestamp counts as stale
    return stored == 0 || ((now - stored) > REMOTE_METRICS_CACHE_TIMEOUT);
  }

  static String prefix(String suffix) {
    return REMOTE_METRICS_CACHE_PREFIX + suffix;
  }

  private long getTimestamp() {
    return prefs.getLong(REMOTE_METRICS_CACHE_TIMESTAMP_KEY, 0);
  }

  private List<String> readCachedKeys() {
    List<String> res = new ArrayList<>();
    if (prefs.containsKey(REMOTE_METRICS_CACHED_KEYS_LIST_KEY)) {
      String encoded = prefs.get(REMOTE_METRICS_CACHED_KEYS_LIST_KEY);
      JSONArray array = new JSONArray(encoded);
      array.forEach(element -> res.add(element.toString()));
    }
    return res;
  }

  private void writeCachedKeys(Set<String> input, PreferencesTransaction prefs) {
    // Here prefs is the transaction parameter, not the field, so the key list is committed
    // together with the caller's other writes.
    prefs.put(REMOTE_METRICS_CACHED_KEYS_LIST_KEY, new JSONArray(input).toString());
  }
}
