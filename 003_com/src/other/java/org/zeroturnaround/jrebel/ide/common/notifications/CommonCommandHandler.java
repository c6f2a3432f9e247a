/*
 * Dispatches a notification link command to its action and tells the caller whether it was fully
 * handled. Fixed command names are matched first, then block commands known to
 * NotificationPermissions, then any listener registered with UserNotifications for that command. A
 * false result leaves the command to the caller.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingImpl;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class CommonCommandHandler {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonCommandHandler.class);

  /**
   * @return true if command was handled, false otherwise
   */
  public static boolean handle(@NotNull String command) {
    // Closing needs no further work here, so it counts as handled.
    if ("closeNotification".equals(command)) {
      return true;
    } else if ("dismissSupportDialogOnboarding".equals(command)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return true;
    } else if ("openSupportDialog".equals(command)) {
      //set the flag here, so it gets set no matter who handles the click
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      // Returns false after recording the click, so the caller still treats the command as
      // unhandled and acts on it.
      return false;
    } else if ("#prolongOfflineSeat".equals(command)) {
      try {
        // Uses the configured offline lease duration, or its default value.
        int duration = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
        JRebelLicensingImpl.getInstance().goOffline(duration);
      } catch (Exception e) {
        log.warn("Failed to acquire offline seat from License Server.", e);
        UserNotifications.getInstance()
          .startNotification(Repeat.ONCE, Area.LICENSING, Level.ERROR)
          .setMessage(new HtmlMessageProducer("JRebel offline license failed", "Failed to acquire offline seat from License Server. Check the log for details."))
          .send();
      }
      return true;
    } else if (NotificationPermissions.isBlockCommand(command)) {
      NotificationPermissions.blockNotificationByCommand(command);
      return true;
    } else if(handleCustomLinkClickListener(command)){
      return true;
    } else {
      // not handled
      return false;
    }
  }

  private static boolean handleCustomLinkClickListener(String command) {
    // Invokes the listener registered for this exact command, if any, and reports whether one
    // existed.
    NotificationLinkListener linkClickListener = UserNotifications.getInstance().getLinkClickListener(command);
    if(linkClickListener != null){
      linkClickListener.onClick();
    }
    return (linkClickListener != null);
  }
}
