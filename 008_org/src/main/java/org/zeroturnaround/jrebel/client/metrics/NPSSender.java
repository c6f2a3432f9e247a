/*
 * Records a submitted survey score and sends it two ways: as a metrics event built by
 * NPSMessageBuilder, and as a browser link whose query carries a Base64-encoded JSON payload with
 * the score, the license identity and a filtered set of usage properties. It also decides whether
 * the survey may be shown for a license guid. That decision combines a 180-day wait since the last
 * submit or close, a 14-day wait since the last showing and a per-guid day group. Time comes from
 * NPSStartup.CLOCK throughout, and submitting calls NPSStartup.onSubmit so later showing checks
 * see the new close time. The time since license activation, which NPSStartup uses to gate the
 * survey, falls back to a stored first-activation timestamp when the license can't supply one.
 */
package org.zeroturnaround.jrebel.client.metrics;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.zeroturnaround.common.util.BrowserUtil;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.common.util.PrettyPrint;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.message.NPSMessageBuilder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public final class NPSSender {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSSender.class);
  private static final PreferencesWrapper prefs = PreferencesWrapper.getInstance();
  /**
   * Stored once a valid license is first seen; 0 means not yet known, and saveFirstActivationTime
   * never overwrites a value that is present.
   */
  private static final LongPreference PREF_FIRST_ACTIVATION_TIME = prefs.getLongPref("ide.nps.first-activation-time", 0L);


  /**
   * Saves submitted score, sends metrics event and opens the NPS URL with all required and optional attributes.
   *
   * @param score The score the user submitted
   * @param activeRemoteServerCount number of active remote servers
   * @param urlInfix path part inserted into the NPS endpoint URL
   */
  public void report(int score, int activeRemoteServerCount, String urlInfix) {
    // Uses the most recent licensing status the watcher holds; it may be null, in which case the
    // overload leaves out guid, email and the license stats.
    LicensingStatus licenseStatus = Watcher.getInstance().getLastLicensingStatus();
    report(score, activeRemoteServerCount, urlInfix, licenseStatus);
  }

  /**
   * Package-visible overload that takes the licensing status directly. Preferences are updated and
   * the metrics event is sent first; only afterwards is the browser payload assembled and opened.
   */
  void report(int score, int activeRemoteServerCount, String urlInfix, LicensingStatus licenseStatus) {
    log.debug("onSubmit()");
    log.debug("rating " + score);
    long currentTime = NPSStartup.CLOCK.currentTimeMillis();
    log.debug("submitted-time " + MetricsUtil.toMixPanelDateFormat(currentTime));

    // This counter is raised on each display by NPSStartup.onNotificationDisplayed; it is sent
    // with the event and not reset here.
    Integer showingCount = prefs.getIntegerPref("nps.showing-count", 0).getValue();
    log.debug("showing count " + showingCount);

    // Sets the last close time to now and zeroes the per-period show count, so shouldShowForGuid
    // keeps the survey hidden for the next 180 days.
    NPSStartup.onSubmit();
    prefs.getIntegerPref("nps.score", 0).setValue(score);
    prefs.getLongPref("nps.time-submitted", 0L).setValue(currentTime);
    sendNPSEvent(score, showingCount, currentTime);

    String guid = null;
    String email = null;
    if (licenseStatus != null && (licenseStatus.license != null)) {
      guid = licenseStatus.license.getGuid();
      email = licenseStatus.license.getEMail();
    }
    JSONObject json = new JSONObject();
    json.put("product", "jrebel");
    // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
    json.put("last_surveyed", currentTime / 1000);
    json.put("score", score);
    if (guid != null) {
      json.put("zt_user_id", guid);
    }
    if (email != null) {
      json.put("email", email);
    }
    json.put("properties", getOptionalProperties(licenseStatus, activeRemoteServerCount));
    String jsonString = json.toString();
    // The Base64 text can contain +, / and =, which are percent-encoded below before going into
    // the query string.
    String base64String = Base64.getEncoder().encodeToString(jsonString.getBytes());
    log.debug("jsonString " + jsonString);
    log.debug("base64 " + base64String);

    String baseUrl;
    // Test storage, read once in NPSStartup, selects the staging endpoint instead of the
    // production one.
    if (NPSStartup.isUsingTestStorage()) {
      log.debug("using devel endpoint");
      baseUrl = "https://api-staging.talnolio.com/event/nps/";
    } else {
      baseUrl = "https://api.talnolio.com/event/nps/";
    }

    // Percent-encoding +, / and = keeps the payload intact as a query parameter, e.g. a trailing
    // "==" becomes "%3D%3D"; urlInfix is inserted unchanged between the base path and the query.
    BrowserUtil.silentOpenLink(baseUrl + urlInfix + "?payload=" + base64String.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D"));
  }

  /**
   * The score, showing count and submit time are the only values passed into the NPSMessageBuilder
   * handed to the metrics instance's sendMessage.
   */
  private void sendNPSEvent(Integer score, Integer showingCount, long timeSubmitted) {
    org.zeroturnaround.javarebel.reporting.Metrics metrics = IdeMetricsInstance.getInstance();
    org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder builder = new NPSMessageBuilder(score, showingCount, timeSubmitted);
    metrics.sendMessage(builder);
  }

  /**
   * @param activeRemoteServerCount number of active remote servers, marks remote usage when positive
   */
  private Map<String, Object> getOptionalProperties(LicensingStatus licenseStatus, int activeRemoteServerCount) {
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    Map<String, Object> propertiesMap = new HashMap<>();

    // License-derived stats are added only when a license is present; the remaining keys are
    // always set.
    if (licenseStatus != null && licenseStatus.license != null) {
      fillWithStats(propertiesMap);
    }
    propertiesMap.put("customer-age_amount", getCustomerAgeInDays());
    propertiesMap.put("jrebel-version", settings.getCoreVersion());
    propertiesMap.put("ide-plugin-version", settings.getIdePluginVersion());
    // Sent as the inverse of the usage-reporting setting, so enabled reporting gives false.
    propertiesMap.put("stats_opt-out", !(boolean) JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault());
    // Added only when the count is positive; zero or a negative count leaves the key out rather
    // than sending false.
    if (activeRemoteServerCount > 0) {
      propertiesMap.put("uses-remote", true);
    }
    return propertiesMap;
  }

  /**
   * How long the customer has been using JRebel. Amount of days since the first install timestamp.
   */
  private int getCustomerAgeInDays() {
    // A null first-install timestamp yields 0; otherwise the difference is truncated to whole
    // days, e.g. 3 days and 20 hours gives 3.
    Long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();
    if (firstInstall != null) {
      return (int) TimeUnit.MILLISECONDS.toDays(NPSStartup.CLOCK.currentTimeMillis() - firstInstall);
    } else {
      return 0;
    }
  }

  /**
   * Builds a full statistics message only to read its properties. Keys accepted by include are
   * copied into the map, and the first zero-ids entry is copied under the key zeroid; all other
   * keys, and an empty zero-ids list, are dropped.
   */
  private void fillWithStats(Map<String, Object> json) {
    Metrics metrics = IdeMetricsInstance.getInstance();
    ReportMessage message = metrics.createStatsMessage();
    JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
    StatisticsMessage.addCommonProperties(message, settings.getUserMetadata(), settings.getJRebelMetadata(), PreferencesWrapper.getInstance()
        .getPrefs());
    Map<String, Object> properties = message.getProperties();

    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();

      if (include(key)) {
        json.put(key, value);
      } else if ("zero-ids".equals(key) && value instanceof List) {
        List<String> zeroidList = (List<String>) value;
        if (zeroidList.size() > 0) {
          json.put("zeroid", zeroidList.get(0));
        }
      }
    }
  }

  // only these metadata keys are passed on
  private static boolean include(String key) {
    // Matches exact keys from this list, plus any key starting with "frameworks.", e.g.
    // frameworks.spring passes while jvm.arch does not.
    List<String> acceptedKeys = Arrays.asList("app-server", "ide", "jrebel-core", "jvm.vendor", "jvm.version", "license-type", "license-source", "os.name");
    if (acceptedKeys.contains(key)) {
      return true;
    }
    return key.startsWith("frameworks.");
  }

  /**
   * Returns false for a null guid without reading the clock; otherwise delegates with the current
   * time and the day group derived from the guid.
   */
  public static boolean shouldShowForGuid(String guid, long lastSubmitTime, long lastShowTime) {
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }

    long millis = NPSStartup.CLOCK.currentTimeMillis();
    return shouldShowForGuid(millis, DayInPeriod.getDayGroup(guid), lastSubmitTime, lastShowTime);
  }

  /**
   * Checks run in order and the first failing one decides. With default 0 timestamps both
   * differences are huge, so a user who has never seen or submitted the survey reaches the
   * day-group check.
   */
  static boolean shouldShowForGuid(long currentTime, DayInPeriod dayGroup, long lastSubmitTime, long lastShowTime) {
    log.debug("shouldShowForGuid - currentTime:{} dayGroup:{} lastSubmitTime:{} lastShowTime:{}",
              currentTime, dayGroup, lastSubmitTime, lastShowTime);

    // Days are truncated, so 180 days and 23 hours still blocks, while 181 days passes.
    if (TimeUnit.MILLISECONDS.toDays(currentTime - lastSubmitTime) <= 180) {
      // waiting time 6 months
      log.debug("already shown in current period");
      return false;
    }
    // Only a gap strictly under 14 days blocks: 13 days and 23 hours blocks, exactly 14 days
    // passes.
    if (TimeUnit.MILLISECONDS.toDays(currentTime - lastShowTime) < 14) {
      log.debug("already shown in last 2 weeks");
      return false;
    }

    // The final answer is whether today's day in the current period falls within the guid's group.
    DayInPeriod dayInPeriod = DayInPeriod.getCurrentDay(currentTime);
    boolean ret = dayGroup.dayInThisGroup(dayInPeriod);
    log.debug("is in NPS group: {}", ret);
    return ret;
  }

  /**
   * Delay passed to NPSShower.showNotification: 10 seconds, returned as 10000 ms.
   */
  public static long getRescheduleDelay() {
    return TimeUnit.SECONDS.toMillis(10);
  }

  /**
   * Prefers the license's valid-from date, which is skipped for server licenses or a non-positive
   * timestamp; otherwise falls back to the stored first-activation time.
   */
  public static long timeFromActivation(LicensingStatus status) {

    if (status.license != null && status.license.getValidFrom() != null) {
      if (status.hasServerLicense()) {
        log.debug("Is server license, can't use for checking valid from");
      } else {
        long ms = status.license.getValidFrom().getTimeInMillis();
        if (ms > 0L) {
          long timePassed = NPSStartup.CLOCK.currentTimeMillis() - ms;
          log.debug("time since license validfrom {}", PrettyPrint.duration(timePassed));
          return timePassed;
        }
      }
    }

    log.debug("cannot get activation time from license");
    // if that is not possible, then fall back to an internal timestamp
    // it's not perfect, if IDE was not open when customer gets the valid license, then we sort of lose on that.

    long firstActivation = PREF_FIRST_ACTIVATION_TIME.getValue();
    log.debug("{} {}", PREF_FIRST_ACTIVATION_TIME, firstActivation);
    // A stored 0 counts as unknown and the result is 0. With a valid status, now is recorded so
    // later calls measure from this moment; since NPSStartup.initNPS needs more than one day, the
    // call that records the time never lets the survey through.
    if (firstActivation == 0) {
      // save timestamp for next startup if the license was valid
      if (status.isValid()) {
        saveFirstActivationTime(NPSStartup.CLOCK.currentTimeMillis());
      }
      return 0L;
    } else {
      long timePassed = NPSStartup.CLOCK.currentTimeMillis() - firstActivation;
      log.debug("time since first activation {}", PrettyPrint.duration(timePassed));
      return timePassed;
    }
  }

  /**
   * Writes only when no value is stored yet, so the earliest valid time is kept and later calls
   * change nothing.
   */
  public static void saveFirstActivationTime(long timestamp) {
    if (!PREF_FIRST_ACTIVATION_TIME.isPresent()) {
      // first known valid state!
      PREF_FIRST_ACTIVATION_TIME.setValue(timestamp);
    }
  }
}
