/*
 * Sends usage-reporting messages to two backends, runs most of that work on a shared background
 * executor, and stores what it sent in preferences. Each public send method builds a
 * MessageBuilder and passes it to sendAsync, which queues it on the executor; there it is built
 * and goes through filterAndSend and then send. The register message is the exception: it is sent
 * to the browser backend on the caller's thread, while all other messages go to the segment
 * backend. Throttling timestamps and the startup flag are static, so every instance in the class
 * loader shares them.
 */
package org.zeroturnaround.javarebel.reporting;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.backend.impl.BrowserController;
import org.zeroturnaround.javarebel.reporting.backend.impl.SegmentIOBackend;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConnectivityMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.MulticastMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;

/**
 * Implements advanced Metrics collecting and persisting
 * functionality based on events.
 */
public class MixpanelMetrics implements Metrics {

  /**
   * Delays building a message until the executor runs the task, so licence info is read at send
   * time and not when the message was requested.
   */
  private interface MessageBuilder {
    ReportMessage build();
  }

  private static final long MIN_RELOAD_INTERVAL = 1000 * 5;

  /**
   * Read once when the class loads; it shortens both check intervals to five seconds and turns off
   * the use and saving of the stats date.
   */
  private static final boolean IS_TESTING_METRICS = ConfigurationFactory.getInstance().getBoolean("rebel.test.metrics");
  private static final long MIN_STATS_INTERVAL = IS_TESTING_METRICS ? 1000 * 5 : 1000 * 60 * 5;
  private static final long MIN_CLOUDREMOTE_STATS_INTERVAL = IS_TESTING_METRICS ? 1000 * 5 : 1000 * 60 * 60;
  private static final String STARTUP_COUNT_KEY = "last-startup-count";
  private static final String LAST_STATS_DATE_KEY = "last-stats-date";
  private static final String LAST_CLOUD_REMOTE_STATS_DATE_KEY = "last-cr-stats-date";

  /**
   * Started by the static initializer below, so tasks can be queued as soon as the first instance
   * exists.
   */
  private static final MetricsExecutor executor = new MetricsExecutor();
  private static volatile boolean startupMessageSent = false;

  /**
   * Epoch-millisecond times before which another event of that kind is dropped; zero lets the
   * first call through.
   */
  private static volatile long nextReloadEventAllowedAt = 0;
  private static volatile long nextStatsCheckAllowedAt = 0;
  private static volatile long nextCloudRemoteMsgCheckAllowedAt = 0;

  private final MessageBackend segmentIOBackend;
  private final MessageBackend browserController;

  private final Preferences preferences;

  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;

  private final List<MetricsFilter> filters;
  private final List<MessagingErrorCallback> globalErrorCallbacks;

  static {
    executor.start();
  }

  public MixpanelMetrics(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
      List<MetricsFilter> filters, List<MessagingErrorCallback> globalErrorCallbacks) {
    this.preferences = preferences;
    this.segmentIOBackend = new SegmentIOBackend(preferences);
    this.browserController = new BrowserController(preferences, userMetadata);
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.filters = filters;
    this.globalErrorCallbacks = globalErrorCallbacks;
  }

  /**
   * The register message is sent and its callbacks run on the calling thread before the activate
   * message is filtered and sent; each gets its own error callback, called after the global ones.
   */
  public void sendActivationMessage(final Licensing.SDKLicenseInfo info, MessagingErrorCallback registerErrorCallback,
      MessagingErrorCallback activateErrorCallback) {
    // the register message bypasses the filters
    send(new RegisterMessage(info, userMetadata, jRebelMetadata), browserController, null,
        new MessagingErrorCallback[]{registerErrorCallback});
    filterAndSend(new ActivateMessage(info, userMetadata, jRebelMetadata, preferences), segmentIOBackend, null,
        new MessagingErrorCallback[]{activateErrorCallback});
  }

  public void sendReloadMessage(final SDKLicenceInfoProvider info) {
    long now = System.currentTimeMillis();

    // throttling is not synchronized, so concurrent callers may occasionally
    // send a few more reload events than the interval allows
    if (now < nextReloadEventAllowedAt) {
      return;
    }

    // For example, a call at now=10000 sets the next allowed time to 15000, so a call at 12000
    // returns early and one at 15000 sends.
    nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;

    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new ReloadMessage(info.getLicenceInfo(), preferences, userMetadata, jRebelMetadata);
      }
    });
  }

  public void sendConfiguredMessage(final SDKLicenceInfoProvider info, final boolean isDirectoryMonitored) {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new ConfiguredMessage(info.getLicenceInfo(), isDirectoryMonitored, userMetadata, jRebelMetadata);
      }
    });
  }

  /**
   * Sends at most once per loaded class, across all instances, because the flag is static.
   */
  public void sendStartupMessage(final SDKLicenceInfoProvider info) {
    if (startupMessageSent) {
      return;
    }
    startupMessageSent = true;
    // The stored count must parse as a long; with no stored value the default "0" gives count 1.
    final long count = 1 + Long.valueOf(preferences.get(STARTUP_COUNT_KEY, "0"));
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new StartupMessage(info.getLicenceInfo(), count, userMetadata, jRebelMetadata);

      }
    }, new MessagingCallback() {

      @Override
      public void callback(ReportMessage message) {
        // Runs only after the backend accepted the message, so a failed send leaves the stored
        // count unchanged and the next startup sends the same number again.
        preferences.put(STARTUP_COUNT_KEY, String.valueOf(count));
      }
    });
  }

  public void sendStatsMessage(final SDKLicenceInfoProvider info) {
    long now = System.currentTimeMillis();

    if (now < nextStatsCheckAllowedAt) {
      return;
    }

    // This stops the check itself, not only the sending, from running more than once per interval
    // (five minutes, or five seconds when testing).
    nextStatsCheckAllowedAt = now + MIN_STATS_INTERVAL;

    // In testing mode a null date is passed, so every check sends only the latest day and never
    // stores a date.
    String lastStatsDate = IS_TESTING_METRICS ? null : preferences.get(LAST_STATS_DATE_KEY);

    List<Statistics.Daily> dailyStatistics = StatisticsFactory.getInstance().getDailyStatistics(lastStatsDate);
    if (dailyStatistics.isEmpty()) {
      return;
    }

    // if this is the first time, only send the most recent day's statistics
    if (lastStatsDate == null) {
      dailyStatistics = Collections.singletonList(dailyStatistics.get(dailyStatistics.size() - 1));
    }

    for (final Statistics.Daily daily : dailyStatistics) {
      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build() {
          return new StatsMessage(info.getLicenceInfo(), daily, userMetadata, jRebelMetadata, preferences);
        }
      }, new MessagingCallback() {
        @Override
        public void callback(ReportMessage message) {
          if (!IS_TESTING_METRICS) {
            // Each successful send moves the stored date forward to that day, so a day whose send
            // failed is requested again on the next check only if no later day succeeded.
            preferences.put(LAST_STATS_DATE_KEY, daily.getDate());
          }
        }
      });
    }
  }

  /**
   * Builds the latest day's stats message without sending, throttling or saving the date; if no
   * statistics are returned it gives an empty anonymous stats message.
   */
  public ReportMessage createStatsMessage(final SDKLicenceInfoProvider info) {
    final String lastStatsDateKey = LAST_STATS_DATE_KEY;

    String lastStatsDate = preferences.get(lastStatsDateKey);

    List<Statistics.Daily> dailyStatistics = StatisticsFactory.getInstance().getDailyStatistics(lastStatsDate);
    if (dailyStatistics.isEmpty()) {
      return new StatisticsMessage("stats", MessageType.Stats,
          info.getLicenceInfo(), userMetadata, jRebelMetadata) {};
    }
    return new StatsMessage(info.getLicenceInfo(), dailyStatistics.get(dailyStatistics.size() - 1), userMetadata, jRebelMetadata,
        preferences);
  }

  public void sendMulticastMessage(final SDKLicenceInfoProvider info) {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new MulticastMessage(info.getLicenceInfo(), userMetadata, jRebelMetadata);
      }
    });
  }

  @Override
  public void sendCloudRemoteStatsMessage(final CloudRemoteStatsMessage message) {
    // Identify-only messages are throttled in memory (one hour, or five seconds when testing);
    // other messages are limited to one per UTC day by a date kept in preferences.
    if (message.isIdentifyOnly()) {
      long now = System.currentTimeMillis();

      if (now < nextCloudRemoteMsgCheckAllowedAt) {
        return;
      }

      nextCloudRemoteMsgCheckAllowedAt = now + MIN_CLOUDREMOTE_STATS_INTERVAL;

      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build() {
          return message;
        }
      });
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      // A yyyy-MM-dd string sorts in calendar order, so the string comparison below rejects today
      // and any earlier stored date.
      final String currentDate = sdf.format(new Date());

      String lastSentDate = preferences.get(LAST_CLOUD_REMOTE_STATS_DATE_KEY);
      if (lastSentDate != null && currentDate.compareTo(lastSentDate) <= 0) {
        return;
      }

      sendAsync(new MessageBuilder() {
        @Override
        public ReportMessage build() {
          return message;
        }
      }, new MessagingCallback() {
        @Override
        public void callback(ReportMessage message) {
          // Saved only after a successful send, so a failed attempt can be retried later on the
          // same day.
          preferences.put(LAST_CLOUD_REMOTE_STATS_DATE_KEY, currentDate);
        }
      });
    }
  }

  /**
   * Each callback gets the built message, and runs only if the backend send did not throw; this
   * path passes no per-call error callbacks.
   */
  private void sendAsync(final MessageBuilder messageBuilder, final MessagingCallback... callbacks) {
    executor.add(new Runnable() {
      @Override
      public void run() {
        filterAndSend(messageBuilder.build(), segmentIOBackend, callbacks, null);
      }
    });
  }

  private void filterAndSend(ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks,
      MessagingErrorCallback[] errorCallbacks) {
    // The first filter that discards the message stops it; an empty filter list lets every message
    // through.
    for (MetricsFilter filter : filters) {
      if (filter.shouldDiscardMessage(message)) {
        return;
      }
    }
    send(message, backend, callbacks, errorCallbacks);
  }

  private void send(ReportMessage message, MessageBackend backend, MessagingCallback[] callbacks,
      MessagingErrorCallback[] errorCallbacks) {
    // Success callbacks run inside the try block, so an exception from one of them also reaches
    // the error callbacks, and any callbacks after it are skipped.
    try {
      backend.sendMessage(message);
      if (callbacks != null) {
        for (MessagingCallback callback : callbacks) {
          callback.callback(message);
        }
      }
    } catch (Exception e) {
      // Global error callbacks run before the per-call ones.
      for (MessagingErrorCallback globalErrorCallback : globalErrorCallbacks) {
        globalErrorCallback.callback(message, e);
      }
      if (errorCallbacks != null) {
        for (MessagingErrorCallback errorCallback : errorCallbacks) {
          errorCallback.callback(message, e);
        }
      }
    }
  }

  @Override
  public void sendConnectivityMessage(final SDKLicenceInfoProvider info, final boolean isOffline) {
    sendAsync(new MessageBuilder() {
      @Override
      public ReportMessage build() {
        return new ConnectivityMessage(info.getLicenceInfo(), isOffline, userMetadata, jRebelMetadata);
      }
    });
  }
}
