/*
 * Builds the daily statistics report message. `create` tags a new stats message with the end of
 * the reported day. It fills shared licence, JVM, system-property, statistics and setup-guide
 * values through `StatisticsMessage`, then appends day-specific values in `addStatsProperties`.
 * Most optional values come from the runtime preferences snapshot and are added only when present
 * or positive. One flag is written back to the live preferences so that the first-stats marker is
 * emitted once.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.http.proxy.ProxySource;
import com.talnolio.http.proxy.ProxyType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.OptimizerUtil;
import org.zeroturnaround.javarebel.reporting.RemoteStatsUtil;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;

/**
 * Stats message is a collection of timespan summaries.
 */
public class StatsMessage {

  public static final String DATE_FORMAT = "yyyy-MM-dd";
  /**
   * Milliseconds in one day (86,400,000), used to move from the start of the reported day to the
   * start of the next.
   */
  private static final long ONE_DAY_MS = 1000L * 60L * 60L * 24L;

  /**
   * Returns a fully populated message. The shared `StatisticsMessage` helpers run before the
   * stats-specific properties, so both sets land in the same message.
   */
  public static ReportMessage create(Licensing.SDKLicenseInfo licenseInfo,
      Daily daily,
      UserMetadata metadata,
      JRebelMetadata jRebelMetadata,
      PreferencesSnapshot runTimePreferences,
      Preferences preferences,
      MetricsStatistics statistics, boolean sentByIde) {
    ReportMessage values = new ReportMessage(MessageType.Stats, licenseInfo);

    values.setTimestamp(daily.getDate().asIsoString() + "T23:59:59.999Z");  // keyed by the end of the reported day
    
    StatisticsMessage.licenceAndJvmValues(values, metadata, jRebelMetadata, runTimePreferences);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);
    StatisticsMessage.setupGuideValues(values, runTimePreferences);
    
    addStatsProperties(values, daily, statistics, runTimePreferences, preferences, licenseInfo, sentByIde);

    return values;
  }

  private static void addStatsProperties(ReportMessage values, Daily daily,
      MetricsStatistics statistics, PreferencesSnapshot runTimePreferences, Preferences preferences, Licensing.SDKLicenseInfo licenseInfo, boolean sentByIde) {

    // Marks every stats message as started, whatever the counts below contain.
    values.add("started", String.valueOf(true));
    
    // The reported day is parsed as a UTC date, so the value is that day's midnight in UTC rather
    // than local time.
    values.add("stats.for-date", MessageHelper.getUTCTimestampFor(daily.getDate().asIsoString(), "yyyy-MM-dd"));
    // Records when the message was built, as opposed to the day it describes.
    values.add("stats.latest-time", MessageHelper.getTimestampFor(Time.date()));

    //App size
    values.add("app-size.reloadable-classes", daily.getStat(MetricsStatistics.DailyStatType.RELOADABLE_CLASSES));
    values.add("app-size.max-heap-size", daily.getStat(MetricsStatistics.DailyStatType.MAX_HEAP_SIZE));
    values.add("app-size.max-memory-used", daily.getStat(MetricsStatistics.DailyStatType.MAX_MEMORY_USED));

    //Reload/Startup
    values.add("reload.count-total", String.valueOf(getTotalReloadCountForDaily(statistics, daily)));

    int dailyReloadCount = daily.getStat(MetricsStatistics.DailyStatType.RELOAD);
    int dailyStartupCount = daily.getStat(MetricsStatistics.DailyStatType.STARTUP);
    values.add("reload.count", dailyReloadCount);
    values.add("startup.count", dailyStartupCount);
    // Total startups as they stood at the end of the reported day; see `adjustedStartupCount`.
    values.add("startup.count-total", String.valueOf(adjustedStartupCount(daily, statistics, runTimePreferences)));
    // With no startups the raw reload count is used, avoiding division by zero. For example, 10
    // reloads over 4 startups gives 2.5, while 3 reloads with 0 startups gives 3.0.
    values.add("reloads-per-startup", dailyStartupCount == 0 ? (double)dailyReloadCount : (double)dailyReloadCount / dailyStartupCount);
    values.add("startup.time-to-read-redeploy-stats", statistics.getTimeToReadRedeployStats());
    
    String[][] usedContainers = statistics.getUsedContainers();
    // Only the first element of the first container entry is compared, so the deploy and restart
    // timing values are added only when that container matches the literal.
    if(usedContainers != null && usedContainers.length > 0) {
      if("TOMCAT".equals(usedContainers[0][0])) {
        values.add("average-time-by-deploy", daily.getAverageTimeByDeploy());
        values.add("average-time-by-restart", daily.getAverageTimeByStart());
        values.add("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
        values.add("time-saved-by-restart", daily.getAverageTimeSavedByStart());
        values.add("development-pattern", daily.getDevelopmentPattern());
      }
    }

    // Only the tech-stack subset of the daily's properties is copied, as filtered by
    // `TechStackMessage`.
    for (Entry<String, String> techProperty : TechStackMessage.filterTechStackProperties(daily.getProperties()).entrySet())
      values.add(techProperty.getKey(), techProperty.getValue());

    for (Entry<String, String> runtimeAttribute : FirstReloadUtil.createPropertiesForStatsMessage(statistics, runTimePreferences, preferences).entrySet())
      values.add(runtimeAttribute.getKey(), runtimeAttribute.getValue());

    for (Entry<String, String> springStats : SpringStatsListener.getSpringStats(runTimePreferences).entrySet())
      values.add(springStats.getKey(), springStats.getValue());

    for (Entry<String, String> xrebelStats : XRebelUtil.getXRebelStats(runTimePreferences).entrySet())
      values.add(xrebelStats.getKey(), xrebelStats.getValue());

    //IDE integration: debugger stats
    for (Entry<String, String> debuggerStats : DebuggerUtil.getDebuggerStats(runTimePreferences).entrySet())
      values.add(debuggerStats.getKey(), debuggerStats.getValue());

    //IDE integration: Optimizer stats
    String optimizerEclipse = OptimizerUtil.getEclipseOptimizerVersion();
    // Optimizer versions are added only when the lookup finds one; a null means the key is left
    // out.
    if (optimizerEclipse != null)
      values.add("tools.optimizer-for-eclipse", optimizerEclipse);
    String optimizerIntellij = OptimizerUtil.getIntellijOptimizerVersion();
    if (optimizerIntellij != null)
      values.add("tools.optimizer-for-intellij", optimizerIntellij);

    //IDE integration common metadata
    values.add("ide.projects-with-jrebel", runTimePreferences.getInt("ide.projects-with-jrebel", 0));
    values.add("ide.rebel-xml.project-path-variables", runTimePreferences.getInt("ide.rebel-xml.project-path-variables", 0));
    values.addIfNotNull("rebel-xml.generated-by", runTimePreferences.get("rebel-xml.generated-by"));
    values.addIfNotNull("rebel-xml.build-tool-version", runTimePreferences.get("rebel-xml.build-tool-version"));
    values.addIfNotNull("rebel-xml.plugin-version", runTimePreferences.get("rebel-xml.plugin-version"));

    //Error footprint
    final String key = new String(Base64.decodeBase64("bGljZW5zZS1zZXJ2ZXIuZGF0ZXV0aWwtZXJyb3I="));
    String footprintValue = runTimePreferences.get(key);
    if (footprintValue != null) {
      values.add(key, Boolean.TRUE);
    }

    // Remote stats stats
    for (Entry<String, Object> remoteStat : RemoteStatsUtil.getStats(runTimePreferences).entrySet())
      values.add(remoteStat.getKey(), remoteStat.getValue());

    values.addIfNotNull("ide.startup-scenario", runTimePreferences.get("ide.startup-scenario"));

    // Track startups only reported through stats (excluding RemoteLicensing)
    boolean statsIsFirstSent = runTimePreferences.getBoolean("stats.is-first.sent",false);
    // Emitted only once: the flag is persisted in the live preferences, not the snapshot, so later
    // messages read it as already sent. Messages for remoting licence sources neither emit nor set
    // it.
    if (!statsIsFirstSent && !licenseInfo.isLicenseSourceRemoting()){
      preferences.putBoolean("stats.is-first.sent", true);
      values.addTrackOnly("stats.is-first", true);
    }

    //IDE notifications
    if(runTimePreferences.containsKey("ide.notifications.disabled")){
      // Sent only when the key exists, so an explicit false can be told apart from an unset
      // preference.
      values.add("ide.notifications.disabled",runTimePreferences.getBoolean("ide.notifications.disabled",false));
    }

    //Agent source
    values.addIfNotNull("ide.agent.source", runTimePreferences.get("ide.agent.source"));

    addTimestampPreference(values, runTimePreferences, "ide-protocol.latest-message");

    //IDE agent stats
    addTimestampPreference(values, runTimePreferences, "ide.switched-to-nightly");
    addTimestampPreference(values, runTimePreferences, "ide.settings-imported");
    // Distinguishes whether the report was assembled on behalf of the IDE or by the agent itself.
    values.add("stats.sent-by",(sentByIde ? "ide":"agent"));

    // The auto-enable count is reported only alongside its timestamp key; without that key neither
    // value is added.
    if(runTimePreferences.containsKey("ide.agent.auto-enable-time")){
      addTimestampPreference(values, runTimePreferences, "ide.agent.auto-enable-time");
      values.add("ide.agent.auto-enable-count", runTimePreferences.getLong("ide.agent.auto-enable-count", 0L));
    }
    values.addIfNotNull("ide.agent.autoswitch.reason", runTimePreferences.get("ide.agent.autoswitch.reason"));
    addTimestampPreference(values, runTimePreferences, "ide.agent.autoswitch.time");
    addTimestampPreference(values, runTimePreferences, "migration.ztlm-automigrated-at");

    // IDE redeploy time configuration stats
    addTimestampPreference(values,runTimePreferences,"ide.redeploy-time-config.shown");
    addTimestampPreference(values,runTimePreferences,"ide.redeploy-time-config.submitted");

    // Licence-server communication flags are meaningful only for server-sourced licences, so other
    // sources omit them.
    if(licenseInfo.getLicenseSource() == LicenseSource.SERVER){
      // Agent <-> LS comms statistics
      values.add("license-server.bulk-stats", runTimePreferences.getBoolean("license-server.bulk-stats", false));
      values.add("ide.ls.autorenew-offline", runTimePreferences.getBoolean("ide.ls.autorenew-offline", false));
    }

    // Reporting consent
    values.add("reporting.consent",runTimePreferences.getBoolean("reporting.consent", false));
    values.addIfNotNull("reporting.consent-type",runTimePreferences.get("reporting.consent-type", null));
    addTimestampPreference(values, runTimePreferences, "reporting.consent-time");

    // Note that we only record the proxy type that was last used for each provider.
    addLastUsedProxyProvider(values, runTimePreferences, ProxySource.AGENT_LICENSING);
    // One key per proxy source, each holding that source's last recorded proxy type.
    addLastUsedProxyProvider(values, runTimePreferences, ProxySource.IDE_LICENSING);
    addLastUsedProxyProvider(values, runTimePreferences, ProxySource.AGENT_MIXPANEL);
    addLastUsedProxyProvider(values, runTimePreferences, ProxySource.IDE_MIXPANEL);

    // Runs after the per-source types, adding one password flag per distinct proxy type in use.
    addOnlyProxyTypesInUse(values, runTimePreferences);
  }
  /**
   *  Different providers can use different password authentication types. 
   *  For each provider, the latest known auth type is stored separately.
   */
  private static void addOnlyProxyTypesInUse(ReportMessage values, PreferencesSnapshot preferences) {
    // Merges the per-source password flags by proxy type, so a type is reported with a password
    // when any source using it had one. For example, if source A uses type X without a password
    // and source B uses X with one, X is reported as true. Sources missing either the type or the
    // flag are skipped. Key order follows `HashMap` iteration, so it is unspecified.
    Map<ProxyType, Boolean> proxyTypeHasPassword = new HashMap<ProxyType, Boolean>(); 
    for (ProxySource source : ProxySource.values()) {
      ProxyType proxyType = ProxyType.getProxyType(preferences.get(source.getMetricsName()));
      Boolean hasPassword = preferences.getBoolean(source.getMetricsPasswordName());
      if(proxyType!= null && hasPassword != null) {
        if(!proxyTypeHasPassword.containsKey(proxyType)) {
          proxyTypeHasPassword.put(proxyType, hasPassword);
        }
        else {
          //Once set to true never set to false
          if(!proxyTypeHasPassword.get(proxyType)) {
            proxyTypeHasPassword.put(proxyType, hasPassword);
          }
        }
      }
    }

    for (ProxyType proxyType : proxyTypeHasPassword.keySet()) {
      values.addIfNotNull(proxyType.getMetricsPasswordName(), proxyTypeHasPassword.get(proxyType));
    }
  }

  private static void addLastUsedProxyProvider(ReportMessage values, PreferencesSnapshot preferences, ProxySource key) {
    // An absent or unrecognised type yields null, which is handed to `addIfNotNull` instead of a
    // metrics name.
    ProxyType proxyType = ProxyType.getProxyType(preferences.get(key.getMetricsName()));
    values.addIfNotNull(key.getMetricsName(), proxyType == null ? null : proxyType.getMetricsName()); 
  }

  private static void addTimestampPreference(ReportMessage values, PreferencesSnapshot runTimePreferences, String pref) {
    // Missing preferences default to 0, so unset, zero or negative timestamps are skipped;
    // positive epoch milliseconds are sent as UTC strings.
    long ts = runTimePreferences.getLong(pref, 0L);
    if (ts > 0L)
      values.add(pref, StatisticsMessage.toUtcTimeString(ts));
  }

  private static long getTotalReloadCountForDaily(MetricsStatistics statistics, Daily daily) {
    return statistics.getTotalRedeployCount(getDailyMillisTimestamp(daily));
  }

  /**
   * Parses the reported day at UTC midnight and adds one day, giving the first millisecond of the
   * following day as an exclusive upper bound. If parsing fails, the current time is used instead.
   */
  private static long getDailyMillisTimestamp(Daily daily) {
    try {
      // A new formatter is created per call because `SimpleDateFormat` is not thread-safe;
      // `Locale.US` keeps parsing independent of the default locale.
      SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return dateFormat.parse(daily.getDate().asIsoString()).getTime() + ONE_DAY_MS;
    } catch (ParseException e) {
      return Time.currentTimeMillis();
    }
  }

  /**
   * Turns the latest stored total startup count into the total as of the reported day, by
   * subtracting the startups of every later daily returned for the range.
   */
  private static long adjustedStartupCount(Daily daily, MetricsStatistics statistics,
      PreferencesSnapshot runTimePreferences) {

    // `Long.valueOf` throws `NumberFormatException` if the stored value is not a whole number; a
    // missing value counts as 0.
    long startupCount = Long.valueOf(runTimePreferences.get("last-startup-count", "0"));

    // Fetches dailies from the reported day to one day past today, so the reported day and every
    // later day can appear.
    List<Daily> dailyStatistics = statistics.getDailyStatistics(daily.getDate(), LocalDate.now().plusDays(1));

    // With one or no dailies there is nothing after the reported day to subtract, so the stored
    // total is returned as-is.
    if(dailyStatistics.size() <= 1)
      return startupCount;

    //Subtract the startups of the dailies that follow this one in the list
    boolean startAdjusting = false;
    // Matching uses object identity, so the reported daily must be the same instance held in the
    // list. If it is not found, nothing is subtracted. For example, a stored total of 20 with
    // dailies [reported, 2, 4] gives 20 − 2 − 4 = 14.
    for (Daily dailyStats : dailyStatistics) {

      if(startAdjusting)
        startupCount -= dailyStats.getStartupCount();

      else if(dailyStats == daily)
        startAdjusting = true;
    }

    return startupCount;

  }
}
