/*
 * Periodically sends IDE usage statistics through the remoting metrics when usage reporting is
 * enabled. The constructor only gathers providers and builds a daemon scheduler thread. Sending
 * starts when init registers the object as the process-wide instance. Each run merges IDE
 * properties with remote server stats, sends them, and stores the send time in preferences.
 */
package org.zeroturnaround.jrebel.ide.common.metrics;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.RemotingContext;
import com.talnolio.jrebel.remoting.metrics.RemotingMetrics;
import com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider;
import com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Sends the JRebel IDE statistics.
 */
public class IdeStatsSender {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeStatsSender.class);

  /**
   * When true the schedule counts in seconds instead of minutes, so the first send comes after 1
   * second and repeats every 60 seconds instead of hourly.
   */
  private static final Boolean TEST_MODE = RebelConf.getBooleanOrDefault("rebel.ide.test.fast_stats", false);

  private static IdeStatsSender instance;

  private final RemotingMetrics metrics;
  private final AdditionalMetricsPropertiesProvider propertiesProvider;
  private final MessagingCallbackProvider callbackProvider;

  private final ScheduledExecutorService executor;

  /**
   * A second call on any object throws IllegalStateException, so only the first registered sender
   * ever schedules sends.
   */
  public void init() {
    synchronized (IdeStatsSender.class) {
      if (instance == null) {
        instance = this;
        start();
      } else {
        throw new IllegalStateException("Instance has already been initialized");
      }
    }
  }

  public IdeStatsSender(RemotingContext context) {
    this.metrics = context.getMetrics();
    this.propertiesProvider = createPropertiesProvider();
    this.callbackProvider = metrics.getMessagingCallbackProvider();
    // A daemon thread, so the pending schedule does not keep the JVM alive.
    this.executor = Executors.newSingleThreadScheduledExecutor(new BasicThreadFactory.Builder()
        .namingPattern("rebel-ide-stats-sender-%d").daemon(true).build());
  }

  /**
   * Both providers are fetched once but queried on every send. Server stats are added last, so
   * they win on a duplicate key.
   */
  private AdditionalMetricsPropertiesProvider createPropertiesProvider() {
    AdditionalMetricsPropertiesProvider propertiesProvider = metrics.getPropertiesProvider();
    AdditionalMetricsPropertiesProvider serverStatsProvider = metrics.getRemoteServerStatsProvider();

    return new AdditionalMetricsPropertiesProvider() {
      @Override
      public Map<String, Object> get() {
        Map<String, Object> list = new LinkedHashMap<>();
        list.putAll(propertiesProvider.get());
        list.putAll(serverStatsProvider.get());

        log.debug("IDE provided additional properties: {}", list);
        return list;
      }
    };
  }

  private void start() {
    log.debug("Scheduling stats sending");
    Runnable run = createStatsSendRunnable();
    // The delay counts from the end of each run, so a slow send postpones the next one.
    executor.scheduleWithFixedDelay(run,
        1,
        60, // 1 min
        TEST_MODE ? TimeUnit.SECONDS : TimeUnit.MINUTES);
  }

  Runnable createStatsSendRunnable() {
    return new Runnable() {
      @Override
      public void run() {
        // Checked on every run, so disabling reporting takes effect without rescheduling.
        if (JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault()) {
          try {
            IdeMetricsInstance.getInstance().sendStatsMessage(true, propertiesProvider.get(), callbackProvider.get());
            // Reached only after a send that did not throw.
            PreferencesWrapper.getInstance()
                .getLongPref("send-stats-from-ide", 0)
                .setValue(System.currentTimeMillis());
            log.debug("Sent ide stats");
          } catch (Exception e) {
            log.debug("Sending stats failed", e);
          }
        } else {
          log.debug("Not sending stats as usage reporting is disabled");
        }
      }
    };
  }

}
