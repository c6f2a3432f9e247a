/*
 * Keeps persistent synchronization counters in the IDE preferences and exposes them as report
 * properties. increaseSyncCount raises both the since-last-report count and the total count, and
 * stamps the current time. getProps reads all three values back for a metrics report. The
 * interceptor from getMessagingCallback zeroes only the since-last-report count once a report
 * message has been sent, so the total keeps growing across reports. getTotalSyncCount lets
 * RemotingMetrics read the running total.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Worker class that provides or resets (on successful sending) sync counts related data
 */
public class SyncCounter {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncCounter.class);

  /**
   * Preference keys under which the counters persist between calls. Each one is read with a
   * default of 0, so a key that was never written reads as zero.
   */
  private static final String PREF_SYNC_COUNT_TOTAL = "ide.remote.sync-count-total";
  private static final String PREF_SYNC_COUNT = "ide.remote.sync-count";
  private static final String PREF_LAST_SYNC_TIME = "ide.remote.last-sync-time";

  private static final String METRICS_KEY_REMOTE_LAST_SYNC_TIME = "remote.last-sync-time";
  /**
   * Total number of synchronizations
   */
  private static final String METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL = "remote.sync-count-total";
  /**
   * Number of synchronizations since last stats were sent
   */
  private static final String METRICS_KEY_REMOTE_SYNC_COUNT = "remote.sync-count";

  public SyncCounter() {}

  /**
   * Both counts are always included, with 0 when they were never set. The last-sync time is added
   * only when it is positive, so an install that has never synced yields a two-entry map.
   */
  Map<String, Object> getProps() {
    Map<String, Object> props = new HashMap<>();
    PreferencesWrapper preferences = PreferencesWrapper.getInstance();
    props.put(METRICS_KEY_REMOTE_SYNC_COUNT, preferences.getIntegerPref(PREF_SYNC_COUNT, 0).getValue());
    props.put(METRICS_KEY_REMOTE_SYNC_COUNT_TOTAL, preferences.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).getValue());
    long lastSynced = preferences.getLongPref(PREF_LAST_SYNC_TIME, 0L).getValue();
    // 0 is the default for an unset preference, so a value that is not positive means no
    // synchronization has been recorded yet.
    if (lastSynced > 0) {
      props.put(METRICS_KEY_REMOTE_LAST_SYNC_TIME, MetricsUtil.toMixPanelDateFormat(lastSynced));
    } else {
      log.trace("last-sync-time is unavailable");
    }
    return props;
  }

  /**
   * Only the since-last-report count is reset after sending, while the total and the last-sync
   * time are kept. For example, counts of 3 and 5 become 0 and 5 after a report.
   */
  MessageInterceptor getMessagingCallback() {
    return new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        log.trace("SyncCounter callback");
        PreferencesWrapper preferences = PreferencesWrapper.getInstance();
        preferences.getIntegerPref(PREF_SYNC_COUNT, 0).setValue(0);
      }
    };
  }

  /**
   * Called once per synchronization. Both counts go up by one, so 2 and 7 become 3 and 8, and the
   * last-sync time becomes the current wall-clock time in milliseconds.
   */
  public static void increaseSyncCount() {
    PreferencesWrapper preferences = PreferencesWrapper.getInstance();
    preferences.getIntegerPref(PREF_SYNC_COUNT, 0).increment();
    preferences.getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).increment();
    preferences.getLongPref(PREF_LAST_SYNC_TIME, 0L).setValue(System.currentTimeMillis());
  }

  /**
   * Reads the same preference that increaseSyncCount raises, so the value is never reset by a sent
   * report.
   */
  static int getTotalSyncCount() {
    return PreferencesWrapper.getInstance().getIntegerPref(PREF_SYNC_COUNT_TOTAL, 0).getValue();
  }

}
