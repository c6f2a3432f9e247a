package com.intellij.notification;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;

/** Stand-in for IntelliJ IDEA's Notification: a message of a group, with links its listener hears. */
public class Notification {
  private final String groupId;
  private final String title;
  private final String content;
  private final NotificationType type;
  private final NotificationListener listener;
  private boolean expired;

  public Notification(String groupId, String title, String content, NotificationType type, NotificationListener listener) {
    this.groupId = groupId;
    this.title = title;
    this.content = content;
    this.type = type;
    this.listener = listener;
  }

  public Notification(String groupId, String title, String content, NotificationType type) {
    this(groupId, title, content, type, null);
  }

  public String getGroupId() {
    return groupId;
  }

  public String getTitle() {
    return title;
  }

  public String getContent() {
    return content;
  }

  public NotificationType getType() {
    return type;
  }

  public NotificationListener getListener() {
    return listener;
  }

  public Icon getIcon() {
    return null;
  }

  public void notify(Project project) {
    Notifications.Bus.notify(this, project);
  }

  /** Hides the notification's balloon: the notification is done with. */
  public void hideBalloon() {
    expire();
  }

  public void expire() {
    expired = true;
  }

  public boolean isExpired() {
    return expired;
  }
}
