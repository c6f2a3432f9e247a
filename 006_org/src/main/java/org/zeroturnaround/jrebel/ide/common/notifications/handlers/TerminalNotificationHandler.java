package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/** Last step: shows a plain notification with no type; a message of an unknown type is left unshown. */
public class TerminalNotificationHandler extends AbstractHandler {

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		if (message.getType() == null && message.getMessage() != null) {
			showNotification(message, serverId);
			return true;
		}
		return false;
	}
}
