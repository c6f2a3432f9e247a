package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/** Writes the agent's build information to the console. */
public class BuildInfoLoggingHandler extends AbstractHandler {

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		if (isSameType(IDENotificationType.BUILD_INFO_CONSOLE_MESSAGE, message)) {
			logToConsole(message);
			return true;
		}
		return false;
	}
}
