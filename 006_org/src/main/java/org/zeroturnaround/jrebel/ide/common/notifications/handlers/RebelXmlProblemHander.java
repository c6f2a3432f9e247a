package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/** Shows a problem the agent found in a rebel.xml (all rebelXmlError subtypes). */
public class RebelXmlProblemHander extends AbstractHandler {

	@Override
	public boolean handle(NotificationMessage message, String serverId) {
		if (isSameType(IDENotificationType.REBEL_XML_ERROR_PARSE, message)) {
			logToConsole(message);
			showNotification(message, serverId);
			return true;
		}
		return false;
	}
}
