package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

import org.zeroturnaround.jrebel.ide.common.notifications.NotificationMessage;

/** One step of NotificationProtocol: returns true when the message is handled and no later handler should see it. */
public interface NotificationHandler {

  boolean handle(NotificationMessage message, String serverId);
}
