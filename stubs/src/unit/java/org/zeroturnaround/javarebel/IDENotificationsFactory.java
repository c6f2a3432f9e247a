/*
 * Stand-in for the JRebel agent's IDENotificationsFactory: the agent's way to show a notification in the IDE. The
 * stand-in agent has no IDE connection, so the notification goes to the agent's log (on the console).
 * Compiled with the unit (product/pom.xml) because IDENotifications is 001's.
 */
package org.zeroturnaround.javarebel;

public class IDENotificationsFactory {

  private static final IDENotifications INSTANCE = new IDENotifications() {
    public void notify(String title, String details, IDENotificationLevel level, IDENotificationType type) {
      LoggerFactory.getLogger("IDENotifications").warnEcho("{} [{}, {}]: {}", title, level, type, details);
    }
  };

  public static IDENotifications getInstance() {
    return INSTANCE;
  }
}
