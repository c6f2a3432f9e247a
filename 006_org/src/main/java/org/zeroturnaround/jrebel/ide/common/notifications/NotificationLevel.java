package org.zeroturnaround.jrebel.ide.common.notifications;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;

/** The agent's notification levels (IDENotificationLevel names) and the IDE level each is shown with. */
enum NotificationLevel {
  INFO(IDENotificationLevel.INFO, Level.INFO),
  WARN(IDENotificationLevel.WARN, Level.WARNING),
  ERROR(IDENotificationLevel.ERROR, Level.ERROR),
  OFF(IDENotificationLevel.OFF, Level.OFF);

  private final String id;
  private final Level notificationLevel;

  NotificationLevel(IDENotificationLevel agentLevel, Level notificationLevel) {
    this.id = agentLevel.name;
    this.notificationLevel = notificationLevel;
  }

  static NotificationLevel getById(String id) {
    for (NotificationLevel level : values()) {
      if (level.id.equals(id)) {
        return level;
      }
    }
    return INFO;
  }

  Level getNotificationLevel() {
    return notificationLevel;
  }
}
