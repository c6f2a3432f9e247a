package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/** Shows a class reload or file watching problem. */
public class ReloadProblemHandler extends AbstractHandler {

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		if (isSameType(IDENotificationType.RELOAD, message) || isSameTypeAndSubtype(IDENotificationType.FSNOTIFY, message)) {
			showNotification(message, serverId);
			return true;
		}
		return false;
	}
}
