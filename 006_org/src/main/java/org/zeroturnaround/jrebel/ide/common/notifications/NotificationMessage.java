package org.zeroturnaround.jrebel.ide.common.notifications;

/** A notification the agent posted to the IDE. */
public class NotificationMessage {

  private final String title;
  private final Level level;
  private final String message;
  private final String type;
  private final String subType;

  public NotificationMessage(String title, Level level, String message, String type, String subType) {
    this.title = title;
    this.level = level;
    this.message = message;
    this.type = type;
    this.subType = subType;
  }

  public String getTitle() {
    return title;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  public String getType() {
    return type;
  }

  public String getSubType() {
    return subType;
  }

  @Override
  public String toString() {
    return "NotificationMessage{title=" + title + ", level=" + level + ", type=" + type + ", subType=" + subType + ", message=" + message + "}";
  }
}
