package org.zeroturnaround.jrebel.ide.common.notifications;

/** Shows notifications in the IDE (a balloon, a status bar message); each IDE plug-in hands one in at start-up. */
public interface UserNotificationRenderer {

  void render(UserNotifications source, Notification notification);
}
