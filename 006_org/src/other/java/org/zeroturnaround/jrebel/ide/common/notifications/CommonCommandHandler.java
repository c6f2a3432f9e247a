/*
 * Dispatches a notification link command to its action and reports whether it was fully handled.
 * Fixed command names are tested first, then block commands recognised by NotificationPermissions,
 * then a listener registered with UserNotifications for that exact command. A false result leaves
 * the command to the caller.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class CommonCommandHandler {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonCommandHandler.class);

  public static boolean handle(@NotNull String command) {
    if ("closeNotification".equals(command)) {
      return true;
    }

    if ("dismissSupportDialogOnboarding".equals(command)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return true;
    }

    // Records the onboarding click like the dismiss command, but returns false so the caller still
    // acts on the command.
    if ("openSupportDialog".equals(command)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return false;
    }

    if ("#prolongOfflineSeat".equals(command)) {
      try {
          // Requests an offline seat for the configured lease duration in days.
          int days = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
          JRebelLicensingCLI.getInstance().goOffline(days);
      } catch (Exception e) {
          log.warn("Failed to acquire offline seat from License Server.", e);
          UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.ERROR)
                  .setMessage(new HtmlMessageProducer("JRebel offline license failed", "Failed to acquire offline seat from License Server. Check the log for details."))
                  .send();
      }
      // Counts as handled whether or not the seat was obtained.
      return true;
    }

    if (NotificationPermissions.isBlockCommand(command)) {
      NotificationPermissions.blockNotificationByCommand(command);
      return true;
    }

    if (handleCustomLinkClickListener(command)) {
      return true;
    }

    return false;
  }

  private static boolean handleCustomLinkClickListener(String command) {
    // Runs the registered listener's onClick if one exists; the result is false only when no
    // listener is registered for this command.
    NotificationLinkListener listener = UserNotifications.getInstance().getLinkClickListener(command);
    if (listener != null) {
      listener.onClick();
    }
    return listener != null;
  }


}
