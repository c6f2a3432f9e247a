/*
 * Static helpers that fill a ReportMessage with key/value properties taken from JVM system
 * properties, the message's own license info, user and JRebel metadata, stored preferences and
 * collected metrics. Callers create a ReportMessage and then call whichever helpers apply; each
 * helper only adds or removes keys, so a later call can overwrite or strip what an earlier one
 * set. Metrics consent decides whether licenceAndJvmValues adds identify-only personal fields or
 * removes them. All timestamps go through toUtcTimeString, so every reported time has the same UTC
 * format.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.JVMName;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

/**
 * Creator for Statistics message.
 */
public class StatisticsMessage {

  /**
   * Adds common properties to a reported message.
   *
   * @param values
   *          ReportMessage.
   * @param preferences
   *          Preferences.
   */
  public static void addCommonProperties(final ReportMessage values, final UserMetadata userMetadata,
      final JRebelMetadata jRebelMetadata, final ReadOnlyPreferences preferences) {

    // get license info here as it is used multiple times in this method
    final ILicensing.SDKLicenseInfo info = values.getLicenseInfo();

    // Register messages never get the consent key; every other message type gets the result of
    // hasGivenConsent for the given preferences.
    if (values.getType() != MessageType.Register) {
      // consent value is not added to register messages
      values.add("reporting.consent", MetricsConsentUtil.hasGivenConsent(preferences));
    }

    values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.getIde()));

    // A jrebel-version already placed on the message is kept; jRebelMetadata.version only fills
    // the key when it is missing.
    if (!values.getProperties().containsKey("jrebel-version")) {
      values.add("jrebel-version", jRebelMetadata.version);
    }

    // Both license keys are derived from the license info stored on the message, so they describe
    // the license the message was created with.
    values.add("license-source", MessageHelper.getLicenseSource(info));
    values.add("license-type", MessageHelper.getLicenseType(info));

  }

  /**
   * Adds values which can be collected using System.getProperty().
   *
   * @param values
   *          ReportMessage.
   */
  public static void systemPropertyValues(final ReportMessage values) {
    values.add("jvm.version", System.getProperty("java.version"));
    // The raw java.version string is reported above, and here its normalized major generation is
    // reported so values can be grouped.
    values.add("jvm.generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")));
    values.add("jvm.vendor", System.getProperty("java.vendor"));
    values.add("jvm.name", JVMName.detect());
    values.add("jvm.version.runtime", System.getProperty("java.runtime.version"));
    values.add("os.name", System.getProperty("os.name"));
    values.add("os.arch", System.getProperty("os.arch"));
    values.add("jvm.bitness", StatisticsMessage.getJvmBitness());
    // A rebel.native.image property with any non-empty value gives true; when the property is
    // missing the "" default makes this false.
    values.add("native-agent", !System.getProperty("rebel.native.image", "").isEmpty());
    // Any non-empty rebel.env.ide marks an IDE launch; a missing or empty property reports "cli".
    values.add("startup-mode", System.getProperty("rebel.env.ide", "").isEmpty() ? "cli" : "ide");
  }

  /**
   * Adds values for licensed users in addition to info added by
   * {@link StatisticsMessage#addCommonProperties(ReportMessage, UserMetadata, JRebelMetadata, ReadOnlyPreferences)}.
   * Personal license information is added only if consent is given, otherwise it is removed.
   *
   * @param values
   *          ReportMessage.
   */
  public static void licenceAndJvmValues(final ReportMessage values, final UserMetadata userMetadata,
      final JRebelMetadata jRebelMetadata, final ReadOnlyPreferences preferences) {

    // get license info here as it is used multiple times in this method
    final ILicensing.SDKLicenseInfo info = values.getLicenseInfo();

    // Consent is read once so that the reported reporting.consent value and the choice between
    // adding and removing personal fields cannot disagree.
    final boolean hasMetricsConsent = MetricsConsentUtil.hasGivenConsent(preferences);

    values.add("guid", info.getGuid());
    // The value is either the string "unlimited" or the seat number returned by the license, so
    // consumers must accept both kinds.
    values.add("seat-count", (info.areSeatsUnlimited() ? "unlimited" : info.getNumberOfSeats()));
    // The activation time is sent only for eval messages, and only when the license actually
    // recorded one.
    if (values.isEval() && info.getActivationTimestamp() != null) {
      values.add("activated", info.getActivationTimestamp());
    }

    values.add("jrebel-core", jRebelMetadata.core);
    values.add("log.agent.level", jRebelMetadata.logLevel);
    // Remoting licenses report PaaS, Docker and Vagrant detection instead of IDE details; every
    // other license source reports the IDE product, version and plugin version.
    if (info.isLicenseSourceRemoting()) {
      addPaasProviderValues(values);
      values.add("remote.docker", VMUtil.runsInDocker());
      values.add("remote.vagrant", VMUtil.isVagrantDetected());
    } else {
      values.add("ide-product", userMetadata.getIdeProduct());
      values.add("ide-version", userMetadata.getIdeVersion());
      values.add("ide-plugin-version", userMetadata.getIdePluginVersion());
    }

    // For license-server licenses the offline-seat flag is always sent, while the server version
    // and host are added only when present, avoiding null dereference on a missing location.
    if (info.isLicenseSourceServer()) {
      if (!MessageHelper.isBlank(info.getLicenseServerVersion())) {
        values.add("license-server-version", info.getLicenseServerVersion());
      }
      if (info.getLicenseLocation() != null && info.getLicenseLocation().getHost() != null) {
        values.add("license-host", info.getLicenseLocation().getHost());
      }
      values.add("license-server.offline-seat", info.isOfflineLease());
    }

    if (!MessageHelper.isBlank(info.getTags())) {
      values.add("license.tags", info.getTags());
    }

    values.add("reporting.consent", hasMetricsConsent);

    if (hasMetricsConsent) {

      addPersonalLicenseInformation(values, info, userMetadata);

    } else {

      // Without consent, personal license fields are stripped from the message, including any that
      // an earlier step may have put there.
      MetricsConsentUtil.removePersonalLicenseInformation(values);

    }

  }

  /**
   * Adds license-specific and personal information as identify-only fields. Only called when the user has given
   * consent.
   */
  private static void addPersonalLicenseInformation(ReportMessage values, ILicensing.SDKLicenseInfo info, UserMetadata userMetadata) {
    // add personal trackable information
    values.addIdentifyOnly("$username", userMetadata.getRebelUser());
    // An order id is reported only together with an email; a license with an order id but no email
    // sends neither.
    if (info.getEMail() != null) {
      values.addIdentifyOnly("$email", info.getEMail());
      if (info.getOrderId() != null) {
        values.addIdentifyOnly("order-uid", info.getOrderId());
      }
    }

    // Both names must be non-blank; if either is blank neither name is sent.
    if (!MessageHelper.isBlank(info.getFirstName()) && !MessageHelper.isBlank(info.getLastName())) {
      values.addIdentifyOnly("$first_name", info.getFirstName());
      values.addIdentifyOnly("$last_name", info.getLastName());
    }

    if (!MessageHelper.isBlank(info.getZeroIds())) {
      values.addIdentifyOnly("zero-ids", info.getZeroIds());
    }
    if (!MessageHelper.isBlank(info.getAccountIds())) {
      values.addIdentifyOnly("account.id", info.getAccountIds());
    }
    // Organization, like username and license uid, is added even when the license returns null for
    // it.
    values.addIdentifyOnly("organization", info.getLicenseeOrganization());

    if (info.isLicenseSourceServer() && !MessageHelper.isBlank(info.getLicenseServerGuid())) {
      values.addIdentifyOnly("license-server-guid", info.getLicenseServerGuid());
    }

    values.addIdentifyOnly("license.uid", info.getUid());

    // An invalid license reports both validity keys as null. Server licenses use the dates from
    // the license server, while other licenses use their own dates, where a null valid-until is
    // reported as "perpetual".
    if (!info.isValid()) {
      values.addIdentifyOnly("license.valid-from", null);
      values.addIdentifyOnly("license.valid-until", null);
    } else if (info.isLicenseSourceServer()) {
      values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getLicenseServerLicenseValidFrom()));
      values.addIdentifyOnly("license.valid-until", toUtcTimeString(info.getLicenseServerLicenseValidUntil()));
    } else {
      values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getValidFrom()));
      values.addIdentifyOnly("license.valid-until", info.getValidUntil() == null ? "perpetual" : toUtcTimeString(info
          .getValidUntil().getTimeInMillis()));
    }
  }

  /**
   * Adds values from {@link MetricsStatistics} to {@link ReportMessage}.
   *
   * @param values
   *          ReportMessage to add statistics to.
   * @param statistics
   *          MetricsStatistics which info to add.
   */
  public static void statisticsValues(final ReportMessage values, final MetricsStatistics statistics) {
    values.add("history-length-in-days", String.valueOf(statistics.getHistoryLengthInDays()));
    values.add("redeploy-duration-seconds", String.valueOf(statistics.getRedeployLengthInSeconds()));

    // Hours saved counts redeploys plus remote syncs, each costing one average redeploy. Example:
    // 20 redeploys + 4 syncs = 24, times 150 seconds = 3600, divided by 3600F gives "1.0".
    int redeployCountLast30Days = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    values.add("hours-saved-last-30-days",
        String.valueOf(redeployCountLast30Days * statistics.getRedeployLengthInSeconds() / 3600F));

    int redeployCountLast365Days = statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days();
    values.add("hours-saved-last-365-days",
        String.valueOf(redeployCountLast365Days * statistics.getRedeployLengthInSeconds() / 3600F));

    // Unlike the hours-saved figures, these counts include redeploys only, not remote syncs.
    values.add("redeploy-count-last-30-days", String.valueOf(statistics.getRedeployCountLast30Days()));
    values.add("redeploy-count-last-365-days", String.valueOf(statistics.getRedeployCountLast365Days()));

    final long lastReloadTime = statistics.getLastRedeployTime();
    // A last redeploy time of zero or less means no reload was recorded, so the key is left out.
    if (lastReloadTime > 0L) {
      values.add("reload.latest-time", toUtcTimeString(lastReloadTime));
    }

    UsedContainer[] usedContainers = statistics.getUsedContainers();
    // Only the first used container is reported. Main class and jar are added only when the
    // container name is "UNKNOWN", to help identify unrecognized servers.
    if (usedContainers.length > 0) {
      UsedContainer container = usedContainers[0];
      values.add("app-server", container.name);
      values.add("app-server-version", container.version);
      if ("UNKNOWN".equals(container.name)) {
        values.add("app-server.main-class", container.mainClass);
        values.add("app-server.main-jar", container.mainJar);
      }
    }

    final String cloudPlatform = statistics.getCloudPlatform();
    if (cloudPlatform != null) {
      values.add("cloud-platform", cloudPlatform);
    }
  }

  /**
   * Setup-guide preference values are copied unchanged; addIfNotNull skips any preference that is
   * not set.
   */
  static void setupGuideValues(final ReportMessage values, final ReadOnlyPreferences preferences) {
    values.addIfNotNull("ide.setup-guide.state", preferences.get("ide.setup-guide.state"));
    values.addIfNotNull("ide.setup-guide.pilot-no-browser",
        preferences.getBoolean("ide.setup-guide.pilot-no-browser"));
  }

  /**
   * Remote-server deployment and sync timestamps are copied from preferences as stored, and unset
   * ones are skipped.
   */
  public static void remoteServerValues(final ReportMessage values, final ReadOnlyPreferences preferences) {
    values.addIfNotNull("remoteserver.deployment.app-deployed-time",
        preferences.get("remoteserver.deployment.app-deployed-time"));
    values.addIfNotNull("remoteserver.deployment.app-deployed-locally",
        preferences.get("remoteserver.deployment.app-deployed-locally"));
    values.addIfNotNull("remoteserver.deployment.app-deployed-noremoting",
        preferences.get("remoteserver.deployment.app-deployed-noremoting"));
    values.addIfNotNull("remoteserver.sync.unknown-id-time",
        preferences.get("remoteserver.sync.unknown-id-time"));
    values.addIfNotNull("remoteserver.sync.ide-pass-missing-time",
        preferences.get("remoteserver.sync.ide-pass-missing-time"));
    values.addIfNotNull("remoteserver.sync.server-pass-missing-time",
        preferences.get("remoteserver.sync.server-pass-missing-time"));
    values.addIfNotNull("remoteserver.sync.pass-mismatch-time",
        preferences.get("remoteserver.sync.pass-mismatch-time"));
  }

  /**
   * A null calendar yields null, so a missing date is reported as a null value instead of failing.
   */
  public static String toUtcTimeString(final Calendar calendar) {
    if (calendar == null) {
      return null;
    }
    return toUtcTimeString(calendar.getTimeInMillis());
  }

  public static String toUtcTimeString(final long timeIntMsec) {
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe. Epoch 0
    // formats as "1970-01-01T00:00:00": UTC, with no milliseconds and no zone suffix.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(Long.valueOf(timeIntMsec));
  }

  /**
   * If a security manager blocks reading rebel.cloud.platform, or the property is unset, nothing
   * is added. Matching is by prefix, so "openshift-v3" counts as OpenShift, and any unrecognized
   * name adds no key.
   */
  private static void addPaasProviderValues(final ReportMessage values) {
    String platformName;
    try {
      platformName = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException e) {
      return;
    }

    if (platformName == null) {
      return;
    }

    if (platformName.startsWith("cloudfoundry")) {
      values.add("paas.cloud-foundry", Boolean.TRUE);
    } else if (platformName.startsWith("openshift")) {
      values.add("paas.openshift", Boolean.TRUE);
    } else if (platformName.startsWith("hana")) {
      values.add("paas.hana-cloud", Boolean.TRUE);
    }
  }

  /**
   * sun.arch.data.model is typically "32" or "64"; a JVM that does not set it is reported as
   * "unknown".
   */
  private static String getJvmBitness() {
    String dataModel = System.getProperty("sun.arch.data.model");
    if (dataModel == null) {
      return "unknown";
    }
    return dataModel;
  }

}
