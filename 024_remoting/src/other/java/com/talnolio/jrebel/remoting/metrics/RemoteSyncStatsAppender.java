/*
 * Hands remote-sync statistic writes to a single background daemon thread through a shared eager
 * singleton, so callers of saveSync return at once while the writes run one at a time in
 * submission order.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.jrebel.client.metrics.MetricsStatisticsProvider;

public class RemoteSyncStatsAppender {
  private static final RemoteSyncStatsAppender instance = new RemoteSyncStatsAppender();

  private final ExecutorService executor;

  RemoteSyncStatsAppender() {
    executor = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder()
      .namingPattern("rebel-remote-stats-appender-%d")
      .daemon(true)
      .build());
  }

  public void saveSync() {
    // The returned Future is dropped, so the caller does not see a failure inside writeRemoteSync.
    executor.submit(new Runnable() {
      @Override
      public void run() {
        MetricsStatisticsProvider.getInstance().writeRemoteSync();
      }
    });
  }

  public static RemoteSyncStatsAppender getInstance() {
    return instance;
  }
}
