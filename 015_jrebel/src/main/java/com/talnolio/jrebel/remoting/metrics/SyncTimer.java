/*
 * Records synchronization durations in the RemotingContext's stats store and turns them into a
 * mean, a median and a standard deviation for a metrics report. Each statistic is rounded to 100
 * ms and converted to seconds. storeSyncTime is the write path. getProps and the interceptor from
 * getMessagingCallback read and clear the same store. Clearing after a report is sent means each
 * report covers only the synchronizations since the previous one.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.util.MathsUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Records synchronization durations and reports their statistics
 */
public class SyncTimer {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SyncTimer.class);

  /**
   * Average synchronization duration in seconds rounded to 100ms
   */
  private static final String METRICS_KEY_REMOTE_SYNC_TIME_MEAN = "remote.sync-time.mean";
  /**
   * Standard deviation of synchronization durations (seconds, rounded to 100ms)
   */
  private static final String METRICS_KEY_REMOTE_SYNC_TIME_STD_DEV = "remote.sync-time.std-dev";
  /**
   * Median synchronization duration in seconds rounded to 100ms
   */
  private static final String METRICS_KEY_REMOTE_SYNC_TIME_MEDIAN = "remote.sync-time.median";

  /**
   * The duration is handed to the store unchanged, and getProps treats the stored values as
   * milliseconds.
   */
  public static void storeSyncTime(RemotingContext context, long duration) {
    context.getStatsStore().storeSyncTime(duration);
  }

  Map<String, Object> getProps(RemotingContext context) {
    Map<String, Object> props = new HashMap<>();
    List<Integer> syncTimes = context.getStatsStore().getSyncTimes();
    // With no samples, none of the three keys is added, rather than zeros. This also keeps the
    // statistics helpers from being called on an empty list.
    if (syncTimes.isEmpty()) {
      log.info("No synchronizations since last stats, skipping sending sync time stats");
      return props;
    }
    double meanInMillis = MathsUtil.getMean(syncTimes);
    // we round durations to 100ms and convert to seconds
    double meanInSecs = MathsUtil.roundTo100(meanInMillis) / 1000.0;
    props.put(METRICS_KEY_REMOTE_SYNC_TIME_MEAN, meanInSecs);

    double medianInMillis = MathsUtil.getMedian(syncTimes);
    double medianInSecs = MathsUtil.roundTo100(medianInMillis) / 1000.0;
    props.put(METRICS_KEY_REMOTE_SYNC_TIME_MEDIAN, medianInSecs);

    // The deviation is computed in milliseconds like the other two, then goes through the same
    // rounding and unit conversion.
    double stdDev = MathsUtil.getStdDev(syncTimes);
    double stdDevInSecs = MathsUtil.roundTo100(stdDev) / 1000.0;
    props.put(METRICS_KEY_REMOTE_SYNC_TIME_STD_DEV, stdDevInSecs);

    // Both the rounded seconds and the raw milliseconds are logged, so rounding effects can be
    // compared.
    log.trace("Sending mean {} ({}), median {} ({}), stdDev {} ({})",
        meanInSecs, meanInMillis, medianInSecs, medianInMillis, stdDevInSecs, stdDev);
    return props;
  }

  /**
   * The returned interceptor captures this context, so it clears the store of that context and no
   * other.
   */
  MessageInterceptor getMessagingCallback(final RemotingContext context) {
    return new AroundInterceptor() {
      @Override
      protected void afterSending(ReportMessage message) {
        log.trace("SyncTimer callback");
        context.getStatsStore().cleanStats();
      }
    };
  }
}
