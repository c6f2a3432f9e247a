/*
 * Shared helpers for notification handlers. They match a NotificationMessage against an
 * IDENotificationType, by type name alone or by type name plus subtype. They turn a message into a
 * one-shot user notification that is sent immediately, and they mirror a message to the console
 * log at a matching severity. Subclasses call these from their handle method.
 */
package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationCondition;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public abstract class AbstractHandler implements NotificationHandler {

	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(AbstractHandler.class);

	/**
	 * Longest title, in characters, passed to ellipsify before a message title is shown.
	 */
	private static final int MAX_CHARS_IN_TEXT = 70;

	boolean isSameType(IDENotifications.IDENotificationType type, NotificationMessage message) {
		// A null message type gives false here, because equals is called on the notification
		// type's name.
		return type.name.equals(message.getType());
	}

	boolean isSameTypeAndSubtype(IDENotifications.IDENotificationType type, NotificationMessage message) {
		if (!isSameType(type, message)) {
			return false;
		}
		// StringUtils.equals treats two nulls as equal, so a type with no subtype matches only a
		// message that also has no subtype.
		return StringUtils.equals(type.subtype, message.getSubType());
	}

	void showNotification(@NotNull NotificationMessage ideMessage, String serverId) {
		// shorten title to prevent long notifications:
		String fixedTitle = IdeStringUtils.ellipsify(ideMessage.getTitle(), MAX_CHARS_IN_TEXT);
		// The body is passed through unchanged; only the title is shortened.
		HtmlMessageProducer producer = new HtmlMessageProducer(fixedTitle, ideMessage.getMessage());
		// No NotificationType is given, and the overload below adds a condition that accepts every
		// source and notification.
		showNotification(ideMessage.getLevel(), producer, null, serverId);
	}

	void showNotification(Level level, MessageProducer producer, NotificationType type, String serverId) {
		showNotification(level, producer, type, serverId, (source, notification) -> true);
	}

	/**
	 * Builds a core-area notification with Repeat.ONCE and sends it immediately. The server id
	 * goes on the property "notificationServerId", and type may be null, as it is for the path
	 * above.
	 */
	void showNotification(Level level, MessageProducer producer, NotificationType type, String serverId, @NotNull UserNotificationCondition condition) {
		UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.CORE, level)
				.setMessage(producer)
				.immediate()
				.setType(type)
				.addProperty("notificationServerId", serverId)
				.setCondition(condition)
				.send();
	}

	void logToConsole(@NotNull NotificationMessage ideMessage) {
		// Runs of newlines collapse to one space so each message is one console line; for example
		// "a\n\nb" becomes "a b".
		String message = ideMessage.getMessage().replaceAll("\\n+", " ");
		switch (ideMessage.getLevel()) {
			// OFF writes nothing; any level not listed here falls through to debug.
			case OFF:
				break;
			case ERROR:
				consoleLog.error("{}: {}", ideMessage.getTitle(), message);
				break;
			case WARNING:
				consoleLog.warn("{}: {}", ideMessage.getTitle(), message);
				break;
			case INFO:
				consoleLog.info("{}: {}", ideMessage.getTitle(), message);
				break;
			default:
				consoleLog.debug("{}: {}", ideMessage.getTitle(), message);
		}
	}
}
