package org.zeroturnaround.jrebel.ide.common.notifications;

/** Told what happens to a notification. */
public interface UserNotificationEventListener {

  void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification);
}
