package org.zeroturnaround.jrebel.ide.common.notifications.producers;

import org.zeroturnaround.jrebel.ide.common.notifications.MessageProducer;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

/** A notification of a title and an HTML body; the short version is the title alone. */
public class HtmlMessageProducer implements MessageProducer {
  private final String title;
  private final String message;

  public HtmlMessageProducer(String title, String message) {
    this.title = title;
    this.message = message;
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }

  public String produceMessage(UserNotifications source, Notification notification, boolean extendedVersion) {
    return extendedVersion ? "<html><b>" + title + "</b><br>" + message + "</html>" : title;
  }

  @Override
  public String toString() {
    return title + ": " + message;
  }
}
