/*
 * Periodically sends IDE usage statistics from a background daemon thread. init builds the single
 * instance, which merges general metrics properties with remote-server statistics into one
 * provider and fetches messaging callbacks. It then schedules a task that, on each tick, checks
 * the usage-reporting setting and passes the merged properties and callbacks to the metrics
 * instance. The instance is kept in a static field, and the schedule runs for the life of the
 * process.
 */
package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IdeStatsSender {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeStatsSender.class);
  /**
   * Read once at class load from the system property; when true, the schedule below counts in
   * seconds instead of minutes.
   */
  private static final Boolean TEST_MODE = Boolean.getBoolean("rebel.ide.test.fast_stats_2");

  private final ScheduledExecutorService executor;
  private final AdditionalMetricsPropertiesProvider propertiesProvider;
  private final MessagingCallbackProvider callbackProvider;

  private static IdeStatsSender instance;

  /**
   * Allowed once per process: a second call throws IllegalStateException, and synchronized keeps
   * two concurrent first calls from both creating and starting an instance.
   */
  public static synchronized void init(final RemotingProjectListCallback remotingProjectListCallback, EnvironmentOptions envOptions) {
    if (instance == null) {
      instance = new IdeStatsSender(remotingProjectListCallback, envOptions);
      instance.start();
    } else {
      throw new IllegalStateException("Instance has already been initialized");
    }
  }

  IdeStatsSender(RemotingProjectListCallback remotingProjectListCallback, EnvironmentOptions envOptions) {
    propertiesProvider = createPropertiesProvider(remotingProjectListCallback, envOptions);
    callbackProvider = RemotingMetrics.getMessagingCallbackProvider(true);
    executor = Executors.newSingleThreadScheduledExecutor(
        new BasicThreadFactory.Builder().namingPattern("rebel-ide-stats-sender-%d").daemon(true).build());
  }

  private AdditionalMetricsPropertiesProvider createPropertiesProvider(final RemotingProjectListCallback remotingProjectListCallback, final EnvironmentOptions envOptions) {
    final AdditionalMetricsPropertiesProvider propertiesProvider =
        RemotingMetrics.getPropertiesProvider(true, remotingProjectListCallback, envOptions);
    final AdditionalMetricsPropertiesProvider serverStatsProvider =
        RemotingMetrics.getRemoteServerStatsProvider(remotingProjectListCallback);

    // The returned provider calls both underlying providers on every get, so each send sees
    // current values; server stats are put last and win when both maps have the same key.
    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.putAll(propertiesProvider.get());
        map.putAll(serverStatsProvider.get());
        return map;
      }
    };
  }

  private void start() {
    log.debug("Scheduling stats sending");
    Runnable task = createStatsSendRunnable();
    // Normally the first run comes after 1 minute, then every 60 minutes; in test mode it comes
    // after 1 second, then every 60 seconds.
    executor.scheduleAtFixedRate(task, 1, 60, TEST_MODE ? TimeUnit.SECONDS : TimeUnit.MINUTES);
  }

  Runnable createStatsSendRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        // Checked on every run, so turning usage reporting off skips later sends without stopping
        // the schedule.
        if ((Boolean)JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
          try {
            IdeMetricsInstance.getInstance().sendStatsMessage(
                true, propertiesProvider.get(), callbackProvider.get());
            log.debug("Sent ide stats");
          } catch (Exception e) {
            log.debug("Sending stats failed", e);
          }
        }
      }
    };
  }
}
