/*
 * Builds a map of selected NPS and IDE-support preference values for a usage event, and lists the
 * one-shot keys that may be deleted afterwards. NPS details are collected only when the shown flag
 * is true, and score and count only after a positive submit time. IDE-support details are
 * collected only when a send time is stored. addIfPresent checks raw presence with
 * snapshot.get(key) before reading a typed value, so absent keys are left out of the map instead
 * of being written with their defaults.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

/**
 * Helper class to get specific key-values from local preferences for sending them in remote events.
 */
public class RemoteStatsUtil {
    /**
     * Returns a map of preferences to be sent in the usage event.
     *
     * @param snapshot actual preferences to be sent
     * @return map of key-values
     */
    public static Map<String, Object> getStats(PreferencesSnapshot snapshot) {
        Map<String, Object> map = new HashMap<>();

        boolean isShown = snapshot.getBoolean("nps.notification.shown", false);
        if (isShown) {
            addValue(map, "nps.notification.shown", true);
            long timeSubmitted = snapshot.getLong("nps.time-submitted", 0L);
            // A stored time of 0, or the 0 default when the key is missing, means no submission,
            // so score and showing count are skipped along with the time.
            if (timeSubmitted > 0L) {
                // The epoch value is sent as a UTC time string rather than as a number.
                addValue(map, "nps.time-submitted", StatisticsMessage.toUtcTimeString(timeSubmitted));
                addIfPresent(map, snapshot, "nps.score", -1, snapshot::getInt);
                addIfPresent(map, snapshot, "nps.showing-count", -1, snapshot::getInt);
            }
        }

        String sendTime = snapshot.get("ide-support.send-time", null);
        if (sendTime != null) {
            addValue(map, "ide-support.send-time", sendTime);
            addIfPresent(map, snapshot, "ide-support.send-result", false, snapshot::getBoolean);
            addIfPresent(map, snapshot, "ide-support.issue", (String)null, snapshot::get);
            addIfPresent(map, snapshot, "ide-support.zip-size-kb", -1, snapshot::getInt);
            addIfPresent(map, snapshot, "ide-support.total-usage-count", -1, snapshot::getInt);
        }

        return map;
    }

    /**
     * Collect removable properties (only one-shot preferences for informational events)
     *
     * @return list of properties to remove
     */
    public static List<String> getRemovableProperties() {
        // "ide-support.total-usage-count" is read by getStats but is not in this list, so it
        // remains after the others are removed. Arrays.asList gives a fixed-size list, so callers
        // cannot add to or remove from it.
        return Arrays.asList(
                "nps.showing-count",
                "nps.time-submitted",
                "nps.notification.shown",
                "nps.score",
                "ide-support.send-time",
                "ide-support.send-result",
                "ide-support.issue",
                "ide-support.zip-size-kb"
        );
    }

    /**
     * The typed getter runs only when the untyped get finds the key, and defaultValue is handed to
     * that getter.
     */
    private static <T> void addIfPresent(
        Map<String, Object> map,
        PreferencesSnapshot snapshot,
        String key,
        T defaultValue,
        PreferenceValueProvider<T> provider) {
        if (snapshot.get(key) != null) {
            addValue(map, key, provider.getValue(key, defaultValue));
        }
    }

    private static void addValue(
        Map<String, Object> map,
        String key,
        Object value) {
        map.put(key, value);
    }

    /**
     * Lets getInt, getBoolean and get be passed as method references through one generic
     * addIfPresent.
     */
    private interface PreferenceValueProvider<T> {
        T getValue(String key, T defaultValue);
    }
}
