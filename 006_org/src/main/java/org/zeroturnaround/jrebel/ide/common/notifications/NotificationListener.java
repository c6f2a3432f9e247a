package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.javarebel.IDENotifications;

/** Runs when the agent posts a notification of its type and subtype. */
public interface NotificationListener extends Runnable {

  IDENotifications.IDENotificationType type();
}
