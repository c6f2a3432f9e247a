package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;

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

	private static void addTimeToReload(Preferences preferences, Map<String, String> properties) {
		addTimeToReload(preferences, properties, null);
	}

	private static long getFirstReload() {
		return StatisticsFactory.getInstance().getFirstSavedRedeploy();
	}

	private static boolean hasAlreadySentTimeToReload(Preferences preferences, String prefsCheckKey) {
		return getBooleanValueOr(preferences, prefsCheckKey, false);
	}
	
	private static boolean getBooleanValueOr(Preferences preferences, String prefsKey, boolean defaultValue) {
		String prefsValue = preferences.get(prefsKey);
		return prefsValue != null ? Boolean.valueOf(prefsValue) : defaultValue;
	}

	private static void addTimeToReload(Preferences preferences, Map<String, String> properties, String prefsCheckKey) {
		long firstReload = getFirstReload();
		String jrebelFirstInstallTimestampStr = preferences.get(JREBEL_INSTALL_TIMESTAMP);
		if (firstReload == 0 || jrebelFirstInstallTimestampStr == null) {
			return;
		}
		if (prefsCheckKey != null && hasAlreadySentTimeToReload(preferences, prefsCheckKey)) {
			return;
		}
		long jrebelFirstInstallTimestamp = Long.valueOf(jrebelFirstInstallTimestampStr);
		long firstReloadTimestamp = getFirstReload();
		long difference = firstReloadTimestamp - jrebelFirstInstallTimestamp;
		if (difference > 0) {
			long timeToReloadInMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
			properties.put(TIME_TO_RELOAD_MINUTES, Long.toString(timeToReloadInMinutes));
		}
		if (prefsCheckKey != null) {
			preferences.put(prefsCheckKey, Boolean.toString(true));
		}
	}
}
