/*
 * Fills report messages with the values shared by every event type. Builders call
 * licenceAndJvmValues, systemPropertyValues and statisticsValues in turn on a fresh ReportMessage.
 * The licence step reads licence info from the message itself. Metrics consent decides whether
 * personal licence details are added as identify-only properties or stripped. Times are formatted
 * as second-precision UTC strings without a zone suffix.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.JVMName;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

public class StatisticsMessage {

  public static void addCommonProperties(ReportMessage message, UserMetadata userMetadata, JRebelMetadata jRebelMetadata,
                                         ReadOnlyPreferences preferences) {
    SDKLicenseInfo info = message.getLicenseInfo();
    // Register messages get no consent flag here; every other type records whether consent was
    // given.
    if (message.getType() != MessageType.Register) {
      message.add("reporting.consent", MetricsConsentUtil.hasGivenConsent(preferences));
    }
    message.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));

    // An earlier jrebel-version value is kept; the metadata version is only used when none was
    // set.
    if (!message.getProperties().containsKey("jrebel-version")) {
      message.add("jrebel-version", jRebelMetadata.version);
    }
    message.add("license-source", MessageHelper.getLicenseSource(info));
    message.add("license-type", MessageHelper.getLicenseType(info));
  }

  public static void systemPropertyValues(ReportMessage message) {
    // All values are chained onto one message. native-agent is true when rebel.native.image is set
    // to any non-empty value. startup-mode is "cli" when rebel.env.ide is unset or empty,
    // otherwise "ide".
    message.
    add("jvm.version", System.getProperty("java.version")).
    add("jvm.generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version"))).
    add("jvm.vendor", System.getProperty("java.vendor")).
    add("jvm.name", JVMName.detect()).
    add("jvm.version.runtime", System.getProperty("java.runtime.version")).
    add("os.name", System.getProperty("os.name")).
    add("os.arch", System.getProperty("os.arch")).
    add("jvm.bitness", getJvmBitness()).
    add("native-agent", !System.getProperty("rebel.native.image", "").isEmpty()).
    add("startup-mode", System.getProperty("rebel.env.ide", "").isEmpty() ? "cli" : "ide");
  }

  public static void licenceAndJvmValues(ReportMessage values, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, ReadOnlyPreferences preferences) {
    SDKLicenseInfo info = values.getLicenseInfo();

    // Consent is read once up front so the flag written below and the choice between adding and
    // stripping personal data agree.
    final boolean hasMetricsConsent = MetricsConsentUtil.hasGivenConsent(preferences);
    values.add("guid", info.getGuid());
    // The value is either the string "unlimited" or the seat count as returned by the licence.
    values.add("seat-count", info.areSeatsUnlimited() ? "unlimited" : info.getNumberOfSeats());

    // The activation time is reported only when isEval holds (licence type 129) and the licence
    // has one.
    if (values.isEval() && info.getActivationTimestamp() != null) {
      values.add("activated", info.getActivationTimestamp());
    }

    values.add("jrebel-core", jRebelMetadata.core);
    values.add("log.agent.level", jRebelMetadata.logLevel);
    // Remoting licences report cloud platform and VM detection values; other sources report the
    // IDE product, version and plugin version instead.
    if (info.isLicenseSourceRemoting()) {
      addPaasProviderValues(values);
      values.add("remote.docker", VMUtil.runsInDocker());
      values.add("remote.vagrant", VMUtil.isVagrantDetected());
    } else {
      values.add("ide-product", userMetadata.ideProduct);
      values.add("ide-version", userMetadata.ideVersion);
      values.add("ide-plugin-version", userMetadata.idePluginVersion);
    }

    // Licence source 3 also reports the server version, when not blank, and the offline-lease
    // flag.
    if (info.getLicenseSource() == 3) {
      if (!MessageHelper.isBlank(info.getLicenseServerVersion())) {
        values.add("license-server-version", info.getLicenseServerVersion());
      }
      values.add("license-server.offline-seat", info.isOfflineLease());
    }
    if (!MessageHelper.isBlank(info.getTags())) {
      values.add("license.tags", info.getTags());
    }

    values.add("reporting.consent", hasMetricsConsent);
    // Personal data is added only with consent; without it the consent util is asked to strip
    // personal licence information from the message.
    if(hasMetricsConsent) {
      addPersonalLicenseInformation(values, info, userMetadata);
    } else {
      MetricsConsentUtil.removePersonalLicenseInformation(values);
    }
  }

  /**
   * Every value here is identify-only, so none of them appear in track properties.
   */
  private static void addPersonalLicenseInformation(ReportMessage values, SDKLicenseInfo info, UserMetadata userMetadata) {
    values.addIdentifyOnly("$username", userMetadata.rebelUser);
    // order-uid is only considered when an email is present; first and last names are added only
    // as a pair, both non-blank.
    if (info.getEMail() != null) {
      values.addIdentifyOnly("$email", info.getEMail());

      if (info.getOrderId() != null) {
        values.addIdentifyOnly("order-uid", info.getOrderId());
      }
    }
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

    values.addIdentifyOnly("organization", info.getLicenseeOrganization());

    if (info.getLicenseSource() == 3 && !MessageHelper.isBlank(info.getLicenseServerGuid())) {
      values.addIdentifyOnly("license-server-guid", info.getLicenseServerGuid());
    }
    // Always added for identify, even for expired license. But see below.
    values.addIdentifyOnly("license.uid", info.getUid());

    // Valid licences take their dates from the licence server for source 3 and from the licence
    // itself otherwise. A missing local end date is sent as "perpetual". addIdentifyOnly with null
    // still stores the key with a null value.
    if (!info.isValid()) {
      // invalid licenses get no validity dates; the identify properties are set to null
      values.addIdentifyOnly("license.valid-from", null);
      values.addIdentifyOnly("license.valid-until", null);
    } else if (info.getLicenseSource() == 3) {
      values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getLicenseServerLicenseValidFrom()));
      values.addIdentifyOnly("license.valid-until", toUtcTimeString(info.getLicenseServerLicenseValidUntil()));
    } else {
      values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getValidFrom()));
      values.addIdentifyOnly("license.valid-until", info.getValidUntil() == null ? "perpetual" : toUtcTimeString(info.getValidUntil().getTimeInMillis()));
    }
  }

  public static void statisticsValues(ReportMessage values, MetricsStatistics statistics) {
    values.add("history-length-in-days", String.valueOf(statistics.getHistoryLengthInDays()));
    values.add("redeploy-duration-seconds", String.valueOf(statistics.getRedeployLengthInSeconds()));

    // Remote sync counts are added to redeploy counts before converting to hours. Example: 20
    // redeploys plus 4 syncs at 150 seconds each gives 24 * 150 / 3600f = 1.0, sent as "1.0".
    int totalRedeployCountLast30Days = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    values.add("hours-saved-last-30-days",     String.valueOf(totalRedeployCountLast30Days * statistics.getRedeployLengthInSeconds() / 3600f));
    int totalRedeployCountLast365Days = statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days();
    values.add("hours-saved-last-365-days",    String.valueOf(totalRedeployCountLast365Days * statistics.getRedeployLengthInSeconds() / 3600f));
    // The count keys report redeploys alone, without the remote syncs used for the hours above.
    values.add("redeploy-count-last-30-days",  String.valueOf(statistics.getRedeployCountLast30Days()));
    values.add("redeploy-count-last-365-days", String.valueOf(statistics.getRedeployCountLast365Days()));

    long lastRedeployTime = statistics.getLastRedeployTime();
    // A time of zero or less is treated as no redeploy and the key is omitted.
    if (lastRedeployTime > 0) {
      values.add("reload.latest-time", toUtcTimeString(lastRedeployTime));
    }
    String[][] usedContainers = statistics.getUsedContainers();
    // Each row is read as the container name at index 0 and its version at index 1; an empty array
    // adds neither key.
    if (usedContainers.length > 0) {
      // report just one
      values.add("app-server", usedContainers[0][0]);
      values.add("app-server-version", usedContainers[0][1]);
    }
  }

  /**
   * A null calendar yields null rather than a string, so optional licence dates can be passed
   * straight through.
   */
  public static String toUtcTimeString(Calendar calendar) {
    if (calendar == null) {
      return null;
    }
    return toUtcTimeString(calendar.getTimeInMillis());
  }

  public static String toUtcTimeString(long timeIntMsec) {
    // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. The
    // pattern has no milliseconds or zone suffix, unlike MessageHelper.getTimestampFor.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timeIntMsec);
  }

  private static void addPaasProviderValues(ReportMessage values) {
    String platformName;
    // If reading the property is denied by a SecurityException, no PaaS keys are added.
    try {
      platformName = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException e) {
      return;
    }
    if (platformName == null) return;
    // Matching is by prefix, so a value such as "openshift-online" sets paas.openshift; an unknown
    // or unset platform adds nothing.
    if (platformName.startsWith("cloudfoundry")) {
      values.add("paas.cloud-foundry", Boolean.TRUE);
    } else if (platformName.startsWith("openshift")) {
      values.add("paas.openshift", Boolean.TRUE);
    } else if (platformName.startsWith("hana")) {
      values.add("paas.hana-cloud", Boolean.TRUE);
    }
  }

  private static String getJvmBitness() {
    // When the property is unset, "unknown" is reported instead of null.
    String dataModel = System.getProperty("sun.arch.data.model");
    if(dataModel == null) {
      return "unknown";
    }
    return dataModel;
  }
}
