/*
 * Builds the daily Stats report message. create picks an IDE or agent message type and stamps it
 * with the end of the daily's UTC date. It then fills shared licence, JVM, system property,
 * statistics, setup-guide and remote-server values through StatisticsMessage, and
 * addStatsProperties appends the daily counters and many preference-derived values. The private
 * helpers each derive one value or group: framework detection by priority, proxy reporting,
 * timestamp preferences, a reload total up to the daily's date, and a startup total corrected for
 * later days. Values are read from a PreferencesSnapshot, while the first-stats flag is written to
 * the separate writable Preferences, so building a message has that side effect.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.http.proxy.ProxySource;
import com.talnolio.http.proxy.ProxyType;
import com.talnolio.javarebel.conf.RebelConf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.IdeStatsReportMessage;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.util.WorkspaceCountPreferenceUtil;

/**
 * Helper to format {@link ReportMessage}s for {@link MessageType#Stats}.
 */
public class StatsMessage {

  /**
   * Pattern used both to format the stats.for-date value and, in getDailyMillisTimestamp, to parse
   * the daily's ISO date with the US locale in UTC.
   */
  public static final String DATE_FORMAT = "yyyy-MM-dd";

  /**
   * The milliseconds in one day.
   */
  private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

  /**
   * Convenience overload that passes false for checkMessagePropertiesChange.
   */
  public static ReportMessage create(Licensing.SDKLicenseInfo licenseInfo, MetricsStatistics.Daily messageStats,
                                     UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                     PreferencesSnapshot pref, Preferences prefWritable,
                                     MetricsStatistics metricsStatistics, boolean sentByIde) {
    return create(licenseInfo, messageStats, userMetadata, jRebelMetadata, pref, prefWritable,
            metricsStatistics, sentByIde, false);
  }

  /**
   * checkMessagePropertiesChange only reaches the IDE variant of the message; the agent variant
   * ignores it.
   */
  public static ReportMessage create(Licensing.SDKLicenseInfo licenseInfo, MetricsStatistics.Daily messageStats,
                                     UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                     PreferencesSnapshot pref, Preferences prefWritable,
                                     MetricsStatistics metricsStatistics, boolean sentByIde,
                                     boolean checkMessagePropertiesChange) {
    ReportMessage values;
    if (sentByIde) {
      values = new IdeStatsReportMessage(MessageType.Stats, licenseInfo, checkMessagePropertiesChange);
    } else {
      values = new ReportMessage(MessageType.Stats, licenseInfo);
    }
    // Marks the message with the last millisecond of the daily's day in UTC, so the message
    // belongs to that day rather than to the time it is sent.
    values.setTimestamp(messageStats.getDate().asIsoString() + "T23:59:59.999Z");
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, pref);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, metricsStatistics);
    StatisticsMessage.setupGuideValues(values, pref);
    StatisticsMessage.remoteServerValues(values, pref);
    // The stats-specific properties are added after all the shared StatisticsMessage groups.
    addStatsProperties(values, messageStats, metricsStatistics, pref, prefWritable, licenseInfo, sentByIde);
    return values;
  }

  private static void addStatsProperties(ReportMessage values, MetricsStatistics.Daily messageStats,
                                         MetricsStatistics metricsStatistics,
                                         PreferencesSnapshot pref, Preferences prefWritable,
                                         Licensing.SDKLicenseInfo licenseInfo,
                                         boolean sentByIde) {
    values.add("started", String.valueOf(Boolean.TRUE));
    // The daily's own date, converted to a UTC timestamp, as opposed to stats.latest-time, which
    // is the current time.
    values.add("stats.for-date", MessageHelper.getUTCTimestampFor(messageStats.getDate().asIsoString(), DATE_FORMAT));
    values.add("stats.latest-time", MessageHelper.getTimestampFor(Time.date()));
    values.add("app-size.reloadable-classes", messageStats.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
    values.add("app-size.max-heap-size", messageStats.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
    values.add("app-size.max-memory-used", messageStats.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));
    // The total counts redeploys up to the end of the daily's date, not up to now, so an older
    // daily sent late reports the total as of its own day.
    values.add("reload.count-total", String.valueOf(getTotalReloadCountForDaily(metricsStatistics, messageStats)));

    int reloadCount = messageStats.getStat(MetricsStatistics.DailyStatType.RELOAD);
    int startupCount = messageStats.getStat(MetricsStatistics.DailyStatType.STARTUP);
    // We should add the daily reloads and startups into the Stats message
    values.add("reload.count", reloadCount);
    values.add("startup.count", startupCount);

    // Add a total startup count that accounts for possible dates when stats were not sent 
    values.add("startup.count-total", String.valueOf(adjustedStartupCount(messageStats, metricsStatistics, pref)));

    // Guards against division by zero: with 0 startups the raw reload count is reported, so 7
    // reloads give 7.0, while 7 reloads over 2 startups give 3.5.
    values.add("reloads-per-startup", startupCount == 0 ? (double) reloadCount : reloadCount / (double) startupCount);
    values.add("startup.time-to-read-redeploy-stats", metricsStatistics.getTimeToReadRedeployStats());
    // Omitted entirely when no known framework property is present in the daily.
    values.addIfNotNull("framework", calculateFramework(messageStats));
    values.add("rebel-xml.global-path-var-count", getProjectPathVariableCountInRebelProperties());

    UsedContainer[] containers = metricsStatistics.getUsedContainers();
    // Only the first used container is checked; a null or empty array, or a first container with
    // any other name, leaves out all five timing values.
    if (containers != null && containers.length > 0 && "TOMCAT".equals(containers[0].name)) {
      values.add("average-time-by-deploy", messageStats.getAverageTimeByDeploy());
      values.add("average-time-by-restart", messageStats.getAverageTimeByStart());
      values.add("time-saved-by-deploy", messageStats.getAverageTimeSavedByDeploy());
      values.add("time-saved-by-restart", messageStats.getAverageTimeSavedByStart());
      values.add("development-pattern", messageStats.getDevelopmentPattern());
    }

    // The filtered tech stack properties are cast to a String map and copied key by key into the
    // message.
    for (Map.Entry<String, String> e : ((Map<String, String>) TechStackMessage.filterTechStackProperties(messageStats.getProperties())).entrySet()) {
      values.add(e.getKey(), e.getValue());
    }
    for (Map.Entry<String, String> e : FirstReloadUtil.createPropertiesForStatsMessage(metricsStatistics, pref, prefWritable).entrySet()) {
      values.add(e.getKey(), e.getValue());
    }
    for (Map.Entry<String, String> e : XRebelUtil.getXRebelStats(pref).entrySet()) {
      values.add(e.getKey(), e.getValue());
    }
    for (Map.Entry<String, String> e : DebuggerUtil.getDebuggerStats(pref).entrySet()) {
      values.add(e.getKey(), e.getValue());
    }
    values.add("ide.projects-with-jrebel", pref.getInt("ide.projects-with-jrebel", 0));
    values.add("ide.rebel-xml.project-path-variables", pref.getInt("ide.rebel-xml.project-path-variables", 0));
    // Each timestamp preference is sent only when its stored millisecond value is positive, so
    // unset keys add nothing.
    addTimestampPreference(values, pref, "ide.rebel-xml.uses-project-path");
    addTimestampPreference(values, pref, "ide.rebel-xml.uses-workspace-path");
    addTimestampPreference(values, pref, "rebel-xml.global-path-var-resolved");
    values.addIfNotNull("rebel-xml.generated-by", pref.get("rebel-xml.generated-by"));
    values.addIfNotNull("rebel-xml.build-tool-version", pref.get("rebel-xml.build-tool-version"));
    values.addIfNotNull("rebel-xml.plugin-version", pref.get("rebel-xml.plugin-version"));
    // The preference key is kept Base64-encoded and decoded at runtime; the stored value itself is
    // never reported, only its presence, as true.
    String lsErrorFootPrintKey = new String(Base64.getDecoder().decode("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    String lsErrorFootPrintValue = pref.get(lsErrorFootPrintKey);
    // any value set counts as true
    if (lsErrorFootPrintValue != null) {
      values.add(lsErrorFootPrintKey, Boolean.TRUE);
    }

    for (Map.Entry<String, Object> e : RemoteStatsUtil.getStats(pref).entrySet()) {
      values.add(e.getKey(), e.getValue());
    }

    values.addIfNotNull("ide.startup-scenario", pref.get("ide.startup-scenario"));

    //stats.is-first.sent is used to detect if "stats.is-first" property has already been sent; is-first can only be true for the very first stats message ever
    //it is never sent when the license source is remoting
    final boolean statsIsFirstSent = pref.getBoolean("stats.is-first.sent", false);
    // The flag goes to prefWritable, not to the read-only snapshot, so later snapshots see it and
    // stats.is-first is sent once; remoting licence sources neither write the flag nor send
    // is-first.
    if (!statsIsFirstSent && !licenseInfo.isLicenseSourceRemoting()) {
      prefWritable.putBoolean("stats.is-first.sent", true);
      values.addTrackOnly("stats.is-first", true);
    }

    //check if IDE has disabled notifications
    if (pref.containsKey("ide.notifications.disabled")) {
      // The containsKey check keeps an unset preference from being reported as false.
      values.add("ide.notifications.disabled", pref.getBoolean("ide.notifications.disabled", false));
    }

    values.addIfNotNull("ide.agent.source", pref.get("ide.agent.source"));

    addTimestampPreference(values, pref, "ide-protocol.latest-message");

    addTimestampPreference(values, pref, "ide.switched-to-nightly");
    addTimestampPreference(values, pref, "ide.settings-imported");

    // Distinguishes messages built for the IDE from those built by the agent, mirroring the choice
    // of message class in create.
    values.add("stats.sent-by", sentByIde ? "ide" : "agent");

    // The enable count is reported only together with the auto-enable time, and only when that
    // time key exists.
    if (pref.containsKey("ide.agent.auto-enable-time")) {
      addTimestampPreference(values, pref, "ide.agent.auto-enable-time");
      values.add("ide.agent.auto-enable-count", pref.getLong("ide.agent.auto-enable-count", 0L));
    }

    addTimestampPreference(values, pref, "ide.hybris.ant-notif-shown");
    addTimestampPreference(values, pref, "ide.hybris.ant-notif-clicked");

    values.addIfNotNull("ide.agent.autoswitch.reason", pref.get("ide.agent.autoswitch.reason"));
    addTimestampPreference(values, pref, "ide.agent.autoswitch.time");

    addTimestampPreference(values, pref, "ide.redeploy-time-config.shown");
    addTimestampPreference(values, pref, "ide.redeploy-time-config.submitted");

    // These two settings are reported only for licences whose source is SERVER.
    if (licenseInfo.getLicenseSource() == LicenseSource.SERVER) {
      values.add("license-server.bulk-stats", pref.getBoolean("license-server.bulk-stats", false));
      values.add("ide.ls.autorenew-offline", pref.getBoolean("ide.ls.autorenew-offline", false));
    }

    values.add("reporting.consent", pref.getBoolean("reporting.consent", false));
    values.addIfNotNull("reporting.consent-type", pref.get("reporting.consent-type", null));
    addTimestampPreference(values, pref, "reporting.consent-time");

    // Each of the four sources reports its own last proxy type; addOnlyProxyTypesInUse then
    // summarises password use per type.
    addLastUsedProxyProvider(values, pref, ProxySource.AGENT_LICENSING);
    addLastUsedProxyProvider(values, pref, ProxySource.IDE_LICENSING);
    addLastUsedProxyProvider(values, pref, ProxySource.AGENT_MIXPANEL);
    addLastUsedProxyProvider(values, pref, ProxySource.IDE_MIXPANEL);
    addOnlyProxyTypesInUse(values, pref);

    // An absent preference parses as an empty string, and only workspaces used in the last 30 days
    // are counted.
    Map<String, Long> workspaces = WorkspaceCountPreferenceUtil.parseWorkspacesLastUsed(pref.get("ide.eclipse.workspace.count", ""));
    values.add("ide.eclipse.workspace.count", WorkspaceCountPreferenceUtil.getWorkspacesUsedInLast30Days(workspaces));

    // These use add rather than addIfNotNull, so a missing preference is passed on as null.
    values.add("ide.intellij.active-agents", pref.get("ide.intellij.active-agents"));

    values.add("ide.rebel-xml.id.source", pref.get("ide.rebel-xml.id.source"));
    values.add("ide.rebel-xml.groupid.available", pref.get("ide.rebel-xml.groupid.available"));
    values.add("ide.rebel-xml.artifactid.available", pref.get("ide.rebel-xml.artifactid.available"));
    values.add("ide.rebel-xml.artifactid.match", pref.get("ide.rebel-xml.artifactid.match"));
  }

  /**
   * Returns the first framework in priority order whose frameworks.<name> property is present, so
   * a daily with both spring-boot and spring-beans reports spring-boot.
   */
  private static String calculateFramework(MetricsStatistics.Daily messageStats) {
    List<String> frameworkPriority =
            Arrays.asList("hybris", "liferay", "wicket", "gwt", "struts", "spring-boot", "spring-beans", "ejb");

    for (String framework : frameworkPriority) {
      String version = (String) messageStats.getProperties().get("frameworks." + framework);
      // The rename affects only the returned name; the lookup above already used the original
      // spring-beans key.
      if (framework.equals("spring-beans")) {
        framework = "spring";
      }
      if (version != null) {
        return framework;
      }
    }

    return null;
  }

  /**
   * Adds, for each proxy type in use, whether any source using that type has a password.
   */
  private static void addOnlyProxyTypesInUse(ReportMessage values, PreferencesSnapshot pws) {
    // Maps each proxy type to whether any source using it has a password.
    Map<ProxyType, Boolean> proxyUsedOnlyHaveNoAuth = new HashMap<>();
    for (ProxySource proxySource : ProxySource.values()) {
      ProxyType proxyType = ProxyType.getProxyType(pws.get(proxySource.getMetricsName()));
      Boolean havePassword = pws.getBoolean(proxySource.getMetricsPasswordName());
      // Sources with no recognised proxy type or no stored password flag are skipped.
      if (proxyType == null || havePassword == null) {
        continue;
      }
      // if we do not have a value in the map for this type yet, always set it
      if (!proxyUsedOnlyHaveNoAuth.containsKey(proxyType)) {
        // The first source seen for a type sets its value directly.
        proxyUsedOnlyHaveNoAuth.put(proxyType, havePassword);
      } else {
        // we do have a value, can't change from havePassword=true to false, so only overwrite
        // if the current value is false
        if (!proxyUsedOnlyHaveNoAuth.get(proxyType)) {
          // Only a false value is overwritten, so the result ends up true if any source has a
          // password: flags false then true give true, and true then false stay true.
          proxyUsedOnlyHaveNoAuth.put(proxyType, havePassword);
        }
      }
    }
    // One password key is added per type seen; types used by no source produce no key.
    for (ProxyType proxyType : proxyUsedOnlyHaveNoAuth.keySet()) {
      values.addIfNotNull(proxyType.getMetricsPasswordName(), proxyUsedOnlyHaveNoAuth.get(proxyType));
    }
  }

  /**
   * Adds the type of proxy last used by the given source.
   *
   * @param values     to add data to
   * @param pws        used to fetch existing values
   * @param proxySource used to fetch & set values
   */
  private static void addLastUsedProxyProvider(ReportMessage values, PreferencesSnapshot pws, ProxySource proxySource) {
    // When no proxy type is resolved from the stored value, the source's key is left out of the
    // message.
    ProxyType proxyType = ProxyType.getProxyType(pws.get(proxySource.getMetricsName()));
    values.addIfNotNull(proxySource.getMetricsName(), proxyType == null ? null : proxyType.getMetricsName());
  }

  private static void addTimestampPreference(ReportMessage values, PreferencesSnapshot pref, String preferenceKey) {
    // Missing, zero or negative stored times are treated as unset and not reported.
    long time = pref.getLong(preferenceKey, 0L);
    if (time > 0L) {
      values.add(preferenceKey, StatisticsMessage.toUtcTimeString(time));
    }
  }

  /**
   * Figures out the total amount of reloads up to the end of the given daily's date.
   */
  private static long getTotalReloadCountForDaily(MetricsStatistics metricsStatistics, MetricsStatistics.Daily daily) {
    // Delegates to the redeploy total using the end of the daily's date as the cutoff.
    return metricsStatistics.getTotalRedeployCount(getDailyMillisTimestamp(daily));
  }

  /**
   * Calculates the UTC milliseconds timestamp of the end of the daily's date.
   *
   * @return The milliseconds timestamp, or the current time if the date cannot be parsed.
   */
  private static long getDailyMillisTimestamp(MetricsStatistics.Daily messageStats) {
    try {
      SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
      df.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Parsing gives midnight UTC at the start of the daily's date, and adding one day gives the
      // start of the next day, which serves as the end of that date; a parse failure falls back to
      // the current time.
      return df.parse(messageStats.getDate().asIsoString()).getTime() + ONE_DAY_MS;
    } catch (ParseException e) {
      // Should not yield
      return Time.currentTimeMillis();
    }
  }

  /**
   * Counts the rebel.projectpath.* keys in the file properties.
   *
   * @return rebel.projectpath variable count
   */
  private static int getProjectPathVariableCountInRebelProperties() {
    // Counts keys in the resolved file properties; each key is cast to String as it is read.
    Enumeration<Object> propEnum = RebelConf.getPropertyResolver().getFileProperties().keys();
    int counter = 0;
    while (propEnum.hasMoreElements()) {
      String prop = (String) propEnum.nextElement();
      if (prop.startsWith("rebel.projectpath.")) {
        counter++;
      }
    }
    return counter;
  }

  /**
   * Returns the last recorded startup count, minus the startups recorded
   * for the days after the given daily.
   */
  private static long adjustedStartupCount(MetricsStatistics.Daily messageStats, MetricsStatistics metricsStatistics,
                                           PreferencesSnapshot pref) {
    // A stored value that is not a number makes Long.valueOf throw NumberFormatException.
    long startupCount = Long.valueOf(pref.get("last-startup-count", "0"));
    // Fetches the dailies from the given daily's date to one day past today.
    List<MetricsStatistics.Daily> stats = metricsStatistics.getDailyStatistics(messageStats.getDate(), LocalDate.now().plusDays(1));
    // If there is just one day's stats available, then we do no adjustments
    if (stats.size() <= 1) {
      return startupCount;
    }
    // Subtract the startups of the days following the given daily
    boolean toSubtract = false;
    for (MetricsStatistics.Daily daily : stats) {
      if (toSubtract) {
        startupCount -= daily.getStartupCount();
      } else {
        // Uses identity comparison: subtraction starts only after the entry that is the same
        // object as messageStats, and if none is, nothing is subtracted. For example, a stored 20
        // with later dailies of 4 and 5 startups gives 11.
        if (daily == messageStats) {
          toSubtract = true;
        }
      }
    }
    return startupCount;
  }
}
