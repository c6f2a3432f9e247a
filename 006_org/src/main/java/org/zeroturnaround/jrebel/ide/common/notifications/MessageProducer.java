package org.zeroturnaround.jrebel.ide.common.notifications;

/** Makes the text of a notification when it is shown. */
public interface MessageProducer {

  String produceMessage(UserNotifications source, Notification notification, boolean extendedVersion);
}
