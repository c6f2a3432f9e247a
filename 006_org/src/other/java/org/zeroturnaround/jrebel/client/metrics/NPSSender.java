/*
 * Records a net-promoter score answer and decides when the survey may be shown. report saves the
 * score and submit time in preferences and sends a metrics event. It then builds a JSON payload
 * from license identity and a filtered set of usage statistics, Base64-encodes it, and opens it as
 * a query parameter on an endpoint chosen by NPSStartup.isUsingTestStorage. The static helpers
 * control display: shouldShowForGuid combines a day group derived from the guid with cooldowns
 * since the last submit and the last show attempt. timeFromActivation measures how long the user
 * has been active and keeps a stored first-activation time as a fallback; all times are read
 * through NPSStartup.CLOCK.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.jrebel.ide.common.CoreType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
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
     * The timestamp of when this configuration was first activated.
     */
    private static final LongPreference PREF_FIRST_ACTIVATION_TIME = prefs.getLongPref("ide.nps.first-activation-time", 0L);

    /**
     * Uses the licensing status last recorded by Watcher; the package-private overload below takes
     * the status as an argument instead.
     */
    public void report(int score, int activeRemoteServerCount, String triggerSrc) {
        report(score, activeRemoteServerCount, triggerSrc, Watcher.getLastLicensingStatus());
    }

    /**
     * lastStatus may be null or carry no license; the payload then has no zt_user_id or email, and
     * getOptionalProperties skips the statistics block.
     */
    void report(int score, int activeRemoteServerCount, String triggerSrc, LicensingStatus lastStatus) {
        log.debug("onSubmit()");
        log.debug("rating " + score);
        long timeSubmitted = NPSStartup.CLOCK.currentTimeMillis();
        log.debug("submitted-time " + MetricsUtil.toMixPanelDateFormat(timeSubmitted));
        // Read before NPSStartup.onSubmit is called, so nothing that call does to preferences can
        // change the count sent in the event.
        final Integer showingCount = prefs.getIntegerPref("nps.showing-count", 0).getValue();
        log.debug("showing count " + showingCount);

        NPSStartup.onSubmit();
        prefs.getIntegerPref("nps.score", 0).setValue(score);
        prefs.getLongPref("nps.time-submitted", 0L).setValue(timeSubmitted);

        sendNPSEvent(score, showingCount, timeSubmitted);

        String zeroGuid = null;
        String email = null;
        if (lastStatus != null && lastStatus.license != null) {
            zeroGuid = lastStatus.license.getGuid();
            email = lastStatus.license.getEMail();
        }

        JSONObject json = new JSONObject();
        json.put("product", "jrebel");
        // Milliseconds are turned into whole seconds by integer division, so 1700000000123 becomes
        // 1700000000.
        json.put("last_surveyed", timeSubmitted / 1000);
        json.put("score", score);
        if (zeroGuid != null) {
            json.put("zt_user_id", zeroGuid);
        }
        if (email != null) {
            json.put("email", email);
        }

        json.put("properties", getOptionalProperties(lastStatus, activeRemoteServerCount));

        String jsonString = json.toJSONString();

        String base64String = Base64.encodeBase64String(jsonString.getBytes());
        log.debug("jsonString " + jsonString);
        log.debug("base64 " + base64String);

        String baseUrl;
        if (NPSStartup.isUsingTestStorage()) {
            log.debug("using devel endpoint");
            baseUrl = "https://api-staging.talnolio.com/event/nps/";
        } else {
            baseUrl = "https://api.talnolio.com/event/nps/";
        }
        // Standard Base64 output can contain '+', '/' and '=', which a query string would misread,
        // so each is percent-encoded; triggerSrc is added as a path segment exactly as given.
        BrowserUtil.silentOpenLink(baseUrl + triggerSrc + "?payload=" + base64String.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D"));
    }

    private void sendNPSEvent(Integer score, Integer showingCount, long timeSubmitted) {
        IdeMetricsInstance.getInstance().sendMessage(new NPSMessageBuilder(score, showingCount, timeSubmitted));
    }

    private Map<String, Object> getOptionalProperties(LicensingStatus lastStatus, int activeRemoteServerCount) {
        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        Map<String, Object> propertiesMap = new HashMap<>();

        if (lastStatus != null && lastStatus.license != null) {
            fillWithStats(propertiesMap);
        }

        propertiesMap.put("customer-age_amount", getCustomerAgeInDays());

        propertiesMap.put("jrebel-version", settings.getCoreVersion());
        propertiesMap.put("ide-plugin-version", settings.getIdePluginVersion());
        propertiesMap.put("stats_opt-out", !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault());

        // uses-remote is added only when at least one remote server is active; with zero the key
        // is left out rather than set to false.
        if (activeRemoteServerCount > 0) {
            propertiesMap.put("uses-remote", true);
        }

        return propertiesMap;
    }

    private int getCustomerAgeInDays() {
        Long firstInstall = JRebelClientSettings.getFirstInstallTimestamp();
        if (firstInstall != null) {
            // toDays truncates to whole days, so 36 hours since first install gives 1; with no
            // recorded install the age is 0.
            return (int) TimeUnit.MILLISECONDS.toDays(NPSStartup.CLOCK.currentTimeMillis() - firstInstall);
        }
        return 0;
    }

    private void fillWithStats(Map<String, Object> json) {
        Metrics metrics = IdeMetricsInstance.getInstance();
        ReportMessage message = metrics.createStatsMessage();

        JRebelClientSettings settings = JRebelClientAdapter.getInstance().getClientSettings();
        // Adds the shared user, JRebel and preference properties to the statistics message, so the
        // loop below has them to filter.
        StatisticsMessage.addCommonProperties(message, settings.getUserMetadata(), settings.getJRebelMetadata(), PreferencesWrapper.getInstance().getPrefs());

        Map<String, Object> properties = message.getProperties();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only listed keys are copied. From zero-ids only the first element is kept, under the
            // key zeroid, and an empty list adds nothing.
            if (include(key)) {
                json.put(key, value);
            } else if ("zero-ids".equals(key) && value instanceof List) {
                // zero-ids is array
                List<String> zeroidList = (List<String>) value;
                if (zeroidList.size() > 0) {
                    json.put("zeroid", zeroidList.get(0));
                }
            }
        }
        // Put after the loop, so this label replaces any jrebel-core value copied from the
        // statistics properties.
        json.put("jrebel-core", getCore());
    }

    private String getCore() {
        CoreType coreType = JRebelClientAdapter.getInstance().getClientSettings().getCoreType();
        // Only the two known core types map to a label; any other type throws, and the exception
        // leaves report without opening the link.
        switch (coreType) {
            case LEGACY:
                return "legacy-core";
            case JREBEL6:
                return "jrebel6-core";
            default:
                throw new IllegalArgumentException("Unexpected code type " + coreType);
        }
    }

    private static boolean include(String key) {
        // The list is rebuilt on every call, and these keys must match exactly; only the
        // frameworks group is matched by prefix.
        List<String> acceptedKeys = Arrays.asList("app-server", "ide", "jrebel-core", "jvm.vendor", "jvm.version", "license-type", "license-source", "os.name");
        if (acceptedKeys.contains(key)) {
            return true;
        }
        return key.startsWith("frameworks."); // including just frameworks, not frameworks-load-success or -error
    }

    /**
     * Given guid determine day group, check previous submit time, current time.
     * Return should show result
     * @param guid guid for calculating day group
     * @param previousSubmitTime time nps was last submitted, 0 means never
     * @param lastShowTimeAttempt last time when we tried to show nps, but didnt matter what the outcome was, 0 means never
     * @return should show nps
     */
    public static boolean shouldShowForGuid(String guid, long previousSubmitTime, long lastShowTimeAttempt) {
        // Without a guid no day group can be computed, so the survey is not shown.
        if (guid == null) {
            log.debug("guid is missing");
            return false;
        }
        long currentTime = NPSStartup.CLOCK.currentTimeMillis();
        DayInPeriod dayGroup = DayInPeriod.getDayGroup(guid);
        return shouldShowForGuid(currentTime, dayGroup, previousSubmitTime, lastShowTimeAttempt);
    }

    /**
     * Takes the current time and the day group as arguments, which the public overload supplies.
     * Both day counts below are truncated toward zero by toDays.
     */
    static boolean shouldShowForGuid(long currentTime, DayInPeriod dayGroup, long previousSubmitTime, long lastShowTimeAttempt) {
        log.debug("shouldShowForGuid - currentTime:{} dayGroup:{} lastSubmitTime:{} lastShowTime:{}",
            currentTime, dayGroup, previousSubmitTime, lastShowTimeAttempt);

        // check if already submitted in last 180 days
        long differenceFromSubmitted = currentTime - previousSubmitTime;
        long daysSinceSubmit = TimeUnit.MILLISECONDS.toDays(differenceFromSubmitted);
        // A previousSubmitTime of 0 gives a very large difference and passes. A submit 180 days
        // and 23 hours ago still counts as 180 and blocks; 181 full days allows.
        if (daysSinceSubmit <= 180) {
            log.debug("already shown in current period");
            return false;
        }

        // check if we already showed it in the two weeks
        long differenceFromLastShow = currentTime - lastShowTimeAttempt;
        long daysSinceLastShow = TimeUnit.MILLISECONDS.toDays(differenceFromLastShow);
        // Same truncation here: 13 days and 23 hours counts as 13 and blocks, 14 days allows, and
        // 0 (never attempted) passes.
        if (daysSinceLastShow < 14) {
            log.debug("already shown in last 2 weeks");
            return false;
        }

        DayInPeriod currentDay = DayInPeriod.getCurrentDay(currentTime);
        // Passing both cooldowns is not enough; the current day must also fall in the guid's day
        // group.
        boolean ret = dayGroup.dayInThisGroup(currentDay);
        log.debug("is in NPS group: {}", ret);
        return ret;
    }

    public static long getRescheduleDelay() {
        // Ten seconds, returned as 10000 milliseconds.
        return TimeUnit.SECONDS.toMillis(10);
    }

    /**
     * status must be non-null because it is dereferenced directly. The result is elapsed
     * milliseconds, or 0 when no start time is known yet.
     */
    public static long timeFromActivation(LicensingStatus status) {
        // license validfrom
        if (status.license != null && status.license.getValidFrom() != null) {
            // A server license, or a valid-from at or before epoch zero, is not used; both fall
            // through to the stored first-activation preference.
            if (status.hasServerLicense()) {
                log.debug("Is server license, can't use for checking valid from");
            } else {
                long ms = status.license.getValidFrom().getTimeInMillis();
                if (ms > 0) {
                    long timePassed = NPSStartup.CLOCK.currentTimeMillis() - ms;
                    log.debug("time since license validfrom {}", PrettyPrint.duration(timePassed));
                    return timePassed;
                }
            }
        }
        log.debug("cannot get activation time from license");

        // first activation time
        long firstActivation = PREF_FIRST_ACTIVATION_TIME.getValue();
        log.debug("{} {}", PREF_FIRST_ACTIVATION_TIME, firstActivation);
        if (firstActivation == 0) {
            // Only a valid status starts the clock. That first call stores the current time and
            // still returns 0, and later calls measure from the stored time.
            if (status.isValid()) {
                saveFirstActivationTime(NPSStartup.CLOCK.currentTimeMillis());
            }
            return 0;
        }

        long timePassed = NPSStartup.CLOCK.currentTimeMillis() - firstActivation;
        log.debug("time since first activation {}", PrettyPrint.duration(timePassed));
        return timePassed;
    }

    public static void saveFirstActivationTime(long timestamp) {
        // The first write wins: once the preference is present, later timestamps are ignored.
        if (!PREF_FIRST_ACTIVATION_TIME.isPresent()) {
            PREF_FIRST_ACTIVATION_TIME.setValue(timestamp);
        }
    }
}
