package org.zeroturnaround.jrebel.ide.common.notifications;

/** Whether a notification is still to be shown. */
public interface UserNotificationCondition {

  boolean isNotificationValid(UserNotifications source, Notification notification);
}
