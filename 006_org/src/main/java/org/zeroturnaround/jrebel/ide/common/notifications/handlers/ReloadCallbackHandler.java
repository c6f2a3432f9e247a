/*
 * Claims RELOAD_CALLBACK messages of any subtype by returning true and returns false for all
 * others. The first such callback may show an encouragement notification, and then the boolean
 * preference "ide.hasSeenFirstReloadNotification" is set so later callbacks do nothing.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class ReloadCallbackHandler extends AbstractHandler {
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(ReloadCallbackHandler.class);

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		if (isSameType(IDENotifications.IDENotificationType.RELOAD_CALLBACK, message)) {
			showFirstReloadNotification(serverId);
			return true;
		}
		return false;
	}

	private void showFirstReloadNotification(String serverId) {
		BooleanPreference seenFirstReloadNotification = PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", false);
		Boolean seenFirstReloadNotificationValue = seenFirstReloadNotification.getValue();
		// A null preference value counts as not seen, the same as false.
		if (!Boolean.TRUE.equals(seenFirstReloadNotificationValue)) {
			log.debug("Received reloadcallback from core, pref value: {}", seenFirstReloadNotificationValue);
			// The notification is shown only when the preference is present. Its condition
			// suppresses it while the setup guide is open.
			if (seenFirstReloadNotification.isPresent()) {
				showNotification(Level.INFO,
						new HtmlMessageProducer("JRebel", "First redeploy prevented! You're on the right track! Keep on!"),
						null, serverId,
						(notifications, notification) -> !JRebelClientAdapter.getInstance().isSetupGuideOpened());
			}
			// Set even when nothing was shown, so this block runs at most once while the stored
			// value stays true.
			seenFirstReloadNotification.setValue(true);
		}
	}
}
