/*
 * On every notification, records in preferences that an agent notification arrived, with at most
 * one write per minute. handle returns false for every message.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

public class PreferencesTimestampHandler implements NotificationHandler {

	private static final long WAIT_BEFORE_UPDATING_PREFS_ABOUT_NOTIFICATION = TimeUnit.MINUTES.toMillis(1);

	/**
	 * Starting at 0 makes the first notification always trigger a write.
	 */
	private long lastValidNotificationTimestamp = 0;

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		updateTimestampInPrefsAboutNewNotification();
		return false;
	}

	private void updateTimestampInPrefsAboutNewNotification() {
		// update the stored timestamp at most once per wait period
		if (System.currentTimeMillis() > lastValidNotificationTimestamp + WAIT_BEFORE_UPDATING_PREFS_ABOUT_NOTIFICATION) {
			// After a write at time t, the next write happens only once the clock is strictly past
			// t + 60000 ms.
			lastValidNotificationTimestamp = System.currentTimeMillis();
			PreferencesHelper.updateLastAgentNotificationTimestamp();
		}
	}
}
