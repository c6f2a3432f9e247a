package org.zeroturnaround.javarebel.reporting;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.javarebel.reporting.model.impl.ActivateMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ConfiguredMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.RegisterMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.ReloadMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StartupMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatsMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.TechStackMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * The {@link Metrics} that {@link MetricsBuilder} builds: builds each message from the stored statistics and the licence
 * of the moment, runs it through the interceptors and hands it to the backend, on a background thread.
 */
class MetricsImpl implements Metrics {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  private static final long MIN_RELOAD_INTERVAL = 1000 * 5;
  private static final String STARTUP_COUNT_KEY = "last-startup-count";
  private static final String LAST_STATS_DATE_KEY = "last-stats-date";

  private final Preferences preferences;
  private final UserMetadata userMetadata;
  private final JRebelMetadata jRebelMetadata;
  private final Supplier<Licensing.SDKLicenseInfo> licenseInfo;
  private final MetricsStatistics statistics;
  private final MessageBackend backend;
  private final MessageBackend browser;
  private final List<MessageInterceptor> interceptors;
  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "JRebel-Metrics");
    t.setDaemon(true);
    return t;
  });

  private volatile long nextReloadEventAllowedAt;
  private volatile boolean startupMessageSent;

  MetricsImpl(Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
      Supplier<Licensing.SDKLicenseInfo> licenseInfo, MetricsStatistics statistics, MessageBackend backend,
      MessageBackend browser, List<MessageInterceptor> interceptors) {
    this.preferences = preferences;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
    this.licenseInfo = licenseInfo;
    this.statistics = statistics;
    this.backend = backend;
    this.browser = browser;
    this.interceptors = new ArrayList<MessageInterceptor>(interceptors);
  }

  @Override
  public void persistVmStatsProperties() {
    ReportMessage values = new ReportMessage(MessageType.Stats, null);
    StatisticsMessage.systemPropertyValues(values);
    values.add("jrebel-core", jRebelMetadata.core).add("jrebel-version", jRebelMetadata.version)
        .add("log.agent.level", jRebelMetadata.logLevel);
    new StatsPersister(preferences).store(values.getProperties());
  }

  @Override
  public void sendActivationMessage(Licensing.SDKLicenseInfo info, Map<String, Object> props, MessageInterceptor interceptor,
      MessageInterceptor secondInterceptor) {
    // the register message bypasses the filters and goes to the browser
    send(RegisterMessage.create(info, userMetadata, jRebelMetadata), browser, Collections.singletonList(interceptor));
    send(ActivateMessage.create(info, userMetadata, jRebelMetadata, preferences, statistics, props), backend,
        chain(Collections.singletonList(secondInterceptor)));
  }

  @Override
  public void sendReloadMessage() {
    long now = Time.currentTimeMillis();
    if (now < nextReloadEventAllowedAt) {
      return;
    }
    nextReloadEventAllowedAt = now + MIN_RELOAD_INTERVAL;
    sendMessage((info, user, jrebel) -> ReloadMessage.create(info, preferences, user, jrebel, statistics));
  }

  @Override
  public void sendConfiguredMessage(boolean isUpdate) {
    long firstTime = firstTime("configured.first-time");
    sendMessage((info, user, jrebel) -> ConfiguredMessage.create(info, firstTime, isUpdate, user, jrebel, preferences, statistics));
  }

  @Override
  public void sendStartupMessage() {
    if (startupMessageSent) {
      return;
    }
    startupMessageSent = true;
    long firstTime = firstTime("startup.first-time");
    long count = 1 + Long.parseLong(preferences.get(STARTUP_COUNT_KEY, "0"));
    sendMessage((info, user, jrebel) -> StartupMessage.create(info, firstTime, count, user, jrebel, preferences, statistics),
        Collections.singletonList(new AfterSending(() -> preferences.put(STARTUP_COUNT_KEY, String.valueOf(count)))));
  }

  @Override
  public void sendStatsMessage() {
    sendStatsMessage(false, Collections.<String, Object>emptyMap());
  }

  /**
   * Sends a stats message for each whole day since the last one sent (only the latest day the first time).
   */
  @Override
  public void sendStatsMessage(boolean aggregate, Map<String, ?> properties, MessageInterceptor... messageInterceptors) {
    LocalDate until = LocalDate.now();
    String last = preferences.get(LAST_STATS_DATE_KEY);
    LocalDate since;
    try {
      since = last == null ? until.plusDays(-30) : LocalDate.parse(last).plusDays(1);
    } catch (ParseException e) {
      since = until.plusDays(-30);
    }
    List<MetricsStatistics.Daily> days = statistics.getDailyStatistics(since, until);
    if (last == null && days.size() > 1) {
      days = days.subList(days.size() - 1, days.size());
    }
    for (MetricsStatistics.Daily daily : days) {
      List<MessageInterceptor> extra = new ArrayList<MessageInterceptor>();
      Collections.addAll(extra, messageInterceptors);
      extra.add(new AfterSending(() -> preferences.put(LAST_STATS_DATE_KEY, daily.getDate().asIsoString())));
      MessageBuilder builder = (info, user, jrebel) -> {
        ReportMessage message = StatsMessage.create(info, daily, user, jrebel, preferences.snapshot(), preferences, statistics, aggregate);
        for (Map.Entry<String, ?> e : properties.entrySet()) {
          message.addIfNotNull(e.getKey(), e.getValue());
        }
        return message;
      };
      if (aggregate) {
        send(builder.build(licenseInfo.get(), userMetadata, jRebelMetadata), backend, chain(extra));
      } else {
        sendMessage(builder, extra);
      }
    }
  }

  @Override
  public void sendTechStackMessage() {
    sendMessage((info, user, jrebel) -> TechStackMessage.create(info, StatisticsCollectorFactory.getInstance().getAllPropertyItems()));
  }

  @Override
  public ReportMessage createStatsMessage() {
    LocalDate today = LocalDate.now();
    List<MetricsStatistics.Daily> days = statistics.getDailyStatistics(today, today.plusDays(1));
    if (days.isEmpty()) {
      return new ReportMessage(MessageType.Stats, licenseInfo.get());
    }
    return StatsMessage.create(licenseInfo.get(), days.get(0), userMetadata, jRebelMetadata, preferences.snapshot(), preferences,
        statistics, true);
  }

  @Override
  public void sendMulticastMessage() {
    sendMessage((info, user, jrebel) -> common(new ReportMessage(MessageType.Multicast, info)));
  }

  @Override
  public void sendConnectivityMessage(boolean isOffline) {
    sendMessage((info, user, jrebel) -> {
      ReportMessage message = common(new ReportMessage(MessageType.Connectivity, info));
      addIssue(message, "ide-connection", isOffline ? "Offline" : null);
      // the send failures of the activation (see JRebelLicensingImpl)
      addIssue(message, "core-connection", info.getExtra("mixpanel-core-issue"));
      addIssue(message, "browser-connection", info.getExtra("mixpanel-browser-issue"));
      return message;
    });
  }

  private static void addIssue(ReportMessage message, String name, String issue) {
    boolean ok = issue == null || issue.isEmpty();
    message.add(name, ok);
    if (!ok) {
      message.add(name + "-issue", issue);
    }
  }

  @Override
  public void sendMessage(MessageBuilder builder) {
    sendMessage(builder, Collections.<MessageInterceptor>emptyList());
  }

  @Override
  public void sendMessage(MessageBuilder builder, List<MessageInterceptor> messageInterceptors) {
    List<MessageInterceptor> chain = chain(messageInterceptors);
    executor.execute(() -> send(builder.build(licenseInfo.get(), userMetadata, jRebelMetadata), backend, chain));
  }

  @Override
  public void shutdown() {
    executor.shutdown();
    try {
      executor.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private ReportMessage common(ReportMessage message) {
    StatisticsMessage.licenceAndJvmValues(message, userMetadata, jRebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(message);
    return message;
  }

  private long firstTime(String key) {
    long firstTime = Long.parseLong(preferences.get(key, "0"));
    if (firstTime == 0) {
      firstTime = Time.currentTimeMillis();
      preferences.put(key, String.valueOf(firstTime));
    }
    return firstTime;
  }

  private List<MessageInterceptor> chain(List<MessageInterceptor> extra) {
    List<MessageInterceptor> chain = new ArrayList<MessageInterceptor>(interceptors);
    chain.addAll(extra);
    return chain;
  }

  private void send(ReportMessage message, MessageBackend to, List<MessageInterceptor> chain) {
    try {
      proceed(message, to, chain, 0);
    } catch (Exception e) {
      log.debug("Failed to send {} message", message.getType(), e);
    }
  }

  private void proceed(ReportMessage message, MessageBackend to, List<MessageInterceptor> chain, int index) throws Exception {
    if (index == chain.size()) {
      to.sendMessage(message);
    } else {
      chain.get(index).intercept(message, m -> proceed(m, to, chain, index + 1));
    }
  }

  private static class AfterSending extends org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor {
    private final Runnable action;

    AfterSending(Runnable action) {
      this.action = action;
    }

    @Override
    protected void afterSending(ReportMessage message) {
      action.run();
    }
  }
}
