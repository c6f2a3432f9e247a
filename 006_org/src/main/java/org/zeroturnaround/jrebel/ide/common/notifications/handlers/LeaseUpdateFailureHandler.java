package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/** Shows that the agent could not renew its licence server lease. */
public class LeaseUpdateFailureHandler extends AbstractHandler {

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		if (isSameTypeAndSubtype(IDENotificationType.LICENSE_SERVER_LEASE_UPDATE_FAILURE, message)) {
			showNotification(message, serverId);
			return true;
		}
		return false;
	}
}
