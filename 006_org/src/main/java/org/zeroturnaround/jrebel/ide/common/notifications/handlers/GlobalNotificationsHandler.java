package org.zeroturnaround.jrebel.ide.common.notifications.handlers;

/** The listeners registered for the whole IDE, whichever server the notification came to. */
public class GlobalNotificationsHandler extends RegisteredListenersHandler {

  private static final GlobalNotificationsHandler INSTANCE = new GlobalNotificationsHandler();

  public static GlobalNotificationsHandler getInstance() {
    return INSTANCE;
  }
}
