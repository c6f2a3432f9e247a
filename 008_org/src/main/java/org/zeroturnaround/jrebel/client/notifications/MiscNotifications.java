package org.zeroturnaround.jrebel.client.notifications;

import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/** Notifications of the client core itself. */
public class MiscNotifications {

  public static void showSwitchedToGriffinAgentBecauseOfJava9() {
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.INFO)
        .setMessage(new HtmlMessageProducer("JRebel", "The legacy JRebel agent does not support Java 9 and later: "
            + "switched to the JRebel Agent."))
        .immediate().send();
  }
}
