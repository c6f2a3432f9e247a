/*
 * Records a remote sync in the metrics statistics by submitting the write to an executor created
 * for one thread, so saveSync does not do the write itself.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.concurrent.ExecutorService;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

public class RemoteSyncStatsAppender {

  private static final RemoteSyncStatsAppender instance = new RemoteSyncStatsAppender();

  private final ExecutorService executor;

  public RemoteSyncStatsAppender() {
    executor = ExecutorUtil.newSingleThreadExecutor("rebel-remote-stats-appender-%d");
  }

  /**
   * Each call queues its own write, and repeated calls are not merged.
   */
  public void saveSync() {
    executor.submit(() -> MetricsStatisticsProvider.getInstance().writeRemoteSync());
  }

  public static RemoteSyncStatsAppender getInstance() {
    return instance;
  }

}
