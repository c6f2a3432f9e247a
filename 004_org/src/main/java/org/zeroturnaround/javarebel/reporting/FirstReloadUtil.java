/*
 * Builds property maps for reporting messages that carry the minutes between the first-install
 * timestamp stored in preferences and the first saved redeploy. Each public builder delegates to
 * the five-argument addTimeToReload. The overloads taking only Preferences read the first redeploy
 * from StatisticsFactory and use the same preferences for reading and writing, while the others
 * take it from the given MetricsStatistics. Stats and reload builders pass a flag key so the value
 * is added at most once per key, while identity builders pass none and add it every time it can be
 * computed.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class FirstReloadUtil {
	public static final String JREBEL_INSTALL_TIMESTAMP = "rebel.first.install.timestamp";
	public static final String STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "stats.message.has.sent.time.to.reload";
	public static final String RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD = "reload.message.has.sent.time.to.reload";
	public static final String TIME_TO_RELOAD_MINUTES = "time-to-reload-minutes";

	public static Map<String, String> createPropertiesForStatsMessage(Preferences preferences) {
		Map<String, String> properties = new HashMap<String, String>();
		addTimeToReload(preferences, properties, STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
		return properties;
	}

	public static Map<String, String> createPropertiesForReloadMessage(Preferences preferences) {
		Map<String, String> properties = new HashMap<String, String>();
		addTimeToReload(preferences, properties, RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
		return properties;
	}

	public static Map<String, String> createPropertiesForIdentityMessage(Preferences preferences) {
		Map<String, String> properties = new HashMap<String, String>();
		addTimeToReload(preferences, properties);
		return properties;
	}

	public static Map<String, String> createPropertiesForStatsMessage(MetricsStatistics statistics, ReadOnlyPreferences readOnly, Preferences preferences) {
		Map<String, String> properties = new HashMap<String, String>();
		addTimeToReload(statistics.getFirstSavedRedeploy(), readOnly, preferences, properties, STATS_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
		return properties;
	}

	public static Map<String, String> createPropertiesForReloadMessage(MetricsStatistics statistics, ReadOnlyPreferences readOnly, Preferences preferences) {
		Map<String, String> properties = new HashMap<String, String>();
		addTimeToReload(statistics.getFirstSavedRedeploy(), readOnly, preferences, properties, RELOAD_MESSAGE_HAS_SENT_TIME_TO_RELOAD);
		return properties;
	}

	public static Map<String, String> createPropertiesForIdentityMessage(MetricsStatistics statistics, ReadOnlyPreferences readOnly) {
		Map<String, String> properties = new HashMap<String, String>();
		// A null writable works here only because the null check key skips both the already-sent
		// check and the flag write.
		addTimeToReload(statistics.getFirstSavedRedeploy(), readOnly, null, properties, null);
		return properties;
	}

	private static void addTimeToReload(Preferences preferences, Map<String, String> properties) {
		addTimeToReload(preferences, properties, null);
	}

	private static long getFirstReload() {
		return StatisticsFactory.getInstance().getFirstSavedRedeploy();
	}

	private static boolean hasAlreadySentTimeToReload(ReadOnlyPreferences preferences, String prefsCheckKey) {
		return getBooleanValueOr(preferences, prefsCheckKey, false);
	}
	
	private static boolean getBooleanValueOr(ReadOnlyPreferences preferences, String prefsKey, boolean defaultValue) {
		String prefsValue = preferences.get(prefsKey);
		// Boolean.valueOf gives true only for a case-insensitive "true", so any other stored text
		// counts as not sent.
		return prefsValue != null ? Boolean.valueOf(prefsValue) : defaultValue;
	}

	private static void addTimeToReload(Preferences preferences, Map<String, String> properties, String prefsCheckKey) {
		addTimeToReload(getFirstReload(), preferences, preferences, properties, prefsCheckKey);
	}

	private static void addTimeToReload(long firstReload, ReadOnlyPreferences preferences, Preferences writable, Map<String, String> properties, String prefsCheckKey) {
		String jrebelFirstInstallTimestampStr = preferences.get(JREBEL_INSTALL_TIMESTAMP);
		// Nothing is added or flagged when no redeploy has been saved (0) or no install timestamp
		// exists, so the flag stays unset and a later call can still report.
		if (firstReload == 0 || jrebelFirstInstallTimestampStr == null) {
			return;
		}
		if (prefsCheckKey != null && hasAlreadySentTimeToReload(preferences, prefsCheckKey)) {
			return;
		}
		// This throws NumberFormatException if the stored timestamp is not a decimal long. For
		// example, install 1000000 and first reload 1185000 give a difference of 185000 ms, which
		// truncates to 3 minutes.
		long jrebelFirstInstallTimestamp = Long.valueOf(jrebelFirstInstallTimestampStr);
		long firstReloadTimestamp = firstReload;
		long difference = firstReloadTimestamp - jrebelFirstInstallTimestamp;
		if (difference > 0) {
			long timeToReloadInMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
			properties.put(TIME_TO_RELOAD_MINUTES, Long.toString(timeToReloadInMinutes));
		}
		// The flag is written even when the difference is not positive and no property was added,
		// so that key never reports the time afterwards.
		if (prefsCheckKey != null) {
			writable.put(prefsCheckKey, Boolean.toString(true));
		}
	}
}
