package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/** Tells the user that a newer stable agent is out. */
public class NewStableAgentAvailableHandler extends AbstractHandler {

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		if (isSameType(IDENotificationType.UPDATE, message)) {
			showNotification(message, serverId);
			return true;
		}
		return false;
	}
}
