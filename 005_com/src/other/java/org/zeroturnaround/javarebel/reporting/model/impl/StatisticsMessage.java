/*
 * Static helpers that write property values into a ReportMessage handed in by the caller, and that
 * own no state. They cover common identity fields, JVM and OS system properties, license details,
 * personal license fields gated on reporting consent, usage statistics turned into hours saved,
 * and setup-guide preferences. Callers such as ActivateMessage compose several helpers on one
 * message. Timestamps pass through toUtcTimeString, and PaaS detection reads a system property,
 * stopping quietly if access is denied.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.JVMName;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

public class StatisticsMessage {

    public static void addCommonProperties(ReportMessage message, UserMetadata userMetadata, JRebelMetadata jRebelProps, ReadOnlyPreferences preferences) {
        Licensing.SDKLicenseInfo info = message.getLicenseInfo();
        // Register messages carry no consent flag; every other type gets the current consent from
        // preferences.
        if (message.getType() != MessageType.Register) {
            message.add("reporting.consent", MetricsConsentUtil.hasGivenConsent(preferences));
        }

        message.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));

        // A jrebel-version that is already on the message is kept; the metadata version only fills
        // the gap.
        if (!message.getProperties().containsKey("jrebel-version")) {
            message.add("jrebel-version", jRebelProps.version);
        }
        message.add("license-source", MessageHelper.getLicenseSource(info));
        message.add("license-type", MessageHelper.getLicenseType(info));
    }

    /**
     * native-agent is true only when rebel.native.image is non-empty. startup-mode is "cli" when
     * rebel.env.ide is unset or empty, and "ide" otherwise. For example, rebel.env.ide set to "x"
     * gives "ide".
     */
    public static void systemPropertyValues(ReportMessage message) {
        message.add("jvm.version", System.getProperty("java.version"))
                .add("jvm.generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")))
                .add("jvm.vendor", System.getProperty("java.vendor"))
                .add("jvm.name", JVMName.detect())
                .add("jvm.version.runtime", System.getProperty("java.runtime.version"))
                .add("os.name", System.getProperty("os.name"))
                .add("os.arch", System.getProperty("os.arch"))
                .add("jvm.bitness", getJvmBitness())
                .add("native-agent", !System.getProperty("rebel.native.image", "").isEmpty())
                .add("startup-mode", System.getProperty("rebel.env.ide", "").isEmpty() ? "cli" : "ide");
    }

    public static void licenceAndJvmValues(ReportMessage values, UserMetadata userMetadataGen, JRebelMetadata propGen, ReadOnlyPreferences preferences) {
        // The message must carry a license, because info is dereferenced right away.
        Licensing.SDKLicenseInfo info = values.getLicenseInfo();
        final boolean hasMetricsConsent = MetricsConsentUtil.hasGivenConsent(preferences);
        values.add("guid", info.getGuid());
        // seat-count holds either the string "unlimited" or the numeric seat count.
        values.add("seat-count", info.areSeatsUnlimited() ? "unlimited" : info.getNumberOfSeats());

        // The activation timestamp is added only for eval messages that have one.
        if (values.isEval() && info.getActivationTimestamp() != null) {
            values.add("activated", info.getActivationTimestamp());
        }

        values.add("jrebel-core", propGen.core);
        values.add("log.agent.level", propGen.logLevel);

        // Remoting licenses report PaaS, Docker and Vagrant detection instead of the IDE fields;
        // all other licenses report IDE product, version and plugin version.
        if (info.isLicenseSourceRemoting()) {
            addPaasProviderValues(values);
            values.add("remote.docker", VMUtil.runsInDocker());
            values.add("remote.vagrant", VMUtil.isVagrantDetected());
        }
        else {
            values.add("ide-product", userMetadataGen.ideProduct);
            values.add("ide-version", userMetadataGen.ideVersion);
            values.add("ide-plugin-version", userMetadataGen.idePluginVersion);
        }

        // Server licenses always report the offline-seat flag, but the server version only when it
        // is non-blank.
        if (info.getLicenseSource() == LicenseSource.SERVER) {
            if (!MessageHelper.isBlank(info.getLicenseServerVersion())) {
                values.add("license-server-version", info.getLicenseServerVersion());
            }
            values.add("license-server.offline-seat", info.isOfflineLease());
        }

        if (!MessageHelper.isBlank(info.getTags())) {
            values.add("license.tags", info.getTags());
        }

        // The consent flag is sent either way. Identity fields are added only with consent;
        // without it, removePersonalLicenseInformation is applied to the message instead.
        values.add("reporting.consent", hasMetricsConsent);
        if (hasMetricsConsent) {
            addPersonalLicenseInformation(values, info, userMetadataGen);
        }
        else {
            MetricsConsentUtil.removePersonalLicenseInformation(values);
        }
    }

    /**
     * Every field is added through addIdentifyOnly. order-uid needs a non-null e-mail, and the
     * names are added only when both first and last name are non-blank.
     */
    private static void addPersonalLicenseInformation(ReportMessage values, Licensing.SDKLicenseInfo info, UserMetadata userMetadataGen) {
        values.addIdentifyOnly("$username", userMetadataGen.rebelUser);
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

        if (info.getLicenseSource() == LicenseSource.SERVER && !MessageHelper.isBlank(info.getLicenseServerGuid())) {
            values.addIdentifyOnly("license-server-guid", info.getLicenseServerGuid());
        }

        values.addIdentifyOnly("license.uid", info.getUid());

        // An invalid license sends null validity dates. Server licenses take the dates from the
        // license server. Other licenses use their own dates, and a null validUntil becomes
        // "perpetual".
        if (!info.isValid()) {
            values.addIdentifyOnly("license.valid-from", null);
            values.addIdentifyOnly("license.valid-until", null);
        }
        else if (info.getLicenseSource() == LicenseSource.SERVER) {
            values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getLicenseServerLicenseValidFrom()));
            values.addIdentifyOnly("license.valid-until", toUtcTimeString(info.getLicenseServerLicenseValidUntil()));
        }
        else {
            values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getValidFrom()));

            values.addIdentifyOnly("license.valid-until",
                    info.getValidUntil() == null ? "perpetual" : toUtcTimeString(info.getValidUntil().getTimeInMillis()));
        }
    }

    /**
     * Every value is added as a string.
     */
    public static void statisticsValues(ReportMessage values, MetricsStatistics statsGen) {
        values.add("history-length-in-days", String.valueOf(statsGen.getHistoryLengthInDays()));
        values.add("redeploy-duration-seconds", String.valueOf(statsGen.getRedeployLengthInSeconds()));

        int totalRedeployCountLast30Days = statsGen.getRedeployCountLast30Days() + statsGen.getRemoteSyncCountLast30Days();
        // Remote syncs count as redeploys here. Example: 30 redeploys plus 6 syncs is 36; 36 × 100
        // s is 3600; 3600 / 3600f gives "1.0" hours.
        values.add("hours-saved-last-30-days", String.valueOf((totalRedeployCountLast30Days * statsGen.getRedeployLengthInSeconds()) / 3600f));

        int totalRedeployCountLast365Days = statsGen.getRedeployCountLast365Days() + statsGen.getRemoteSyncCountLast365Days();
        values.add("hours-saved-last-365-days", String.valueOf((totalRedeployCountLast365Days * statsGen.getRedeployLengthInSeconds()) / 3600f));

        values.add("redeploy-count-last-30-days", String.valueOf(statsGen.getRedeployCountLast30Days()));
        values.add("redeploy-count-last-365-days", String.valueOf(statsGen.getRedeployCountLast365Days()));

        long lastRedeployTime = statsGen.getLastRedeployTime();
        // Only a positive last-redeploy time is formatted and added.
        if (lastRedeployTime > 0) {
            values.add("reload.latest-time", toUtcTimeString(lastRedeployTime));
        }

        String[][] userContainers = statsGen.getUsedContainers();
        // Only the first row is used: its column 0 goes to app-server and its column 1 to
        // app-server-version.
        if (userContainers.length > 0) {
            values.add("app-server", userContainers[0][0]);
            values.add("app-server-version", userContainers[0][1]);
        }
    }

    /**
     * Package-private; ActivateMessage calls it. Absent preference values add nothing.
     */
    static void setupGuideValues(ReportMessage values, ReadOnlyPreferences preferences) {
        values.addIfNotNull(Metrics.IDE_SETUP_GUIDE_STATE, preferences.get(Metrics.IDE_SETUP_GUIDE_STATE));
        values.addIfNotNull(Metrics.IDE_SETUP_GUIDE_PILOT, preferences.getBoolean(Metrics.IDE_SETUP_GUIDE_PILOT));
    }

    /**
     * Null-tolerant wrapper: a null calendar gives null rather than an exception.
     */
    public static String toUtcTimeString(Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        return toUtcTimeString(calendar.getTimeInMillis());
    }

    public static String toUtcTimeString(long timeIntMsec) {
        // A new formatter on each call avoids sharing SimpleDateFormat across threads. Example: 0
        // ms formats as "1970-01-01T00:00:00", with no zone suffix or milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(timeIntMsec);
    }

    /**
     * Try to find out if we are running in paas settings
     */
    private static void addPaasProviderValues(ReportMessage values) {
        final String platformName;
        try {
            // A SecurityException while reading the property ends detection without adding any
            // value.
            platformName = System.getProperty("rebel.cloud.platform");
        }
        catch (SecurityException se) {
            // ok, no permissions.
            return;
        }

        if (platformName == null) {
            return;
        }

        // Matching is by prefix and stops at the first hit, so at most one flag is set; for
        // example, "openshift-online" sets only paas.openshift.
        if (platformName.startsWith("cloudfoundry")) {
            values.add(Metrics.PAAS_CLOUDFOUNDRY, true);
        }
        else if (platformName.startsWith("openshift")) {
            values.add(Metrics.PAAS_OPENSHIFT, true);
        }
        else if (platformName.startsWith("hana")) {
            values.add(Metrics.PAAS_HANACLOUD, true);
        }
    }

    /**
     * Returns the JVM data model as reported by the "sun.arch.data.model"
     * system property, or "unknown" if it is not set.
     */
    private static String getJvmBitness() {
        String dataModel = System.getProperty("sun.arch.data.model");
        if (dataModel == null) {
            return "unknown";
        }
        return dataModel;
    }
}
