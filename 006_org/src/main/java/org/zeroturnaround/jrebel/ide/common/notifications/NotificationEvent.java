package org.zeroturnaround.jrebel.ide.common.notifications;

/** What happened to a notification. */
public enum NotificationEvent {
  SHOWN
}
