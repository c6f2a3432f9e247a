/*
 * Interprets link commands clicked in notifications. One method decides whether a click closes the
 * notification. The other runs the built-in commands in a fixed order, then falls back to blocking
 * commands and finally to link listeners registered with UserNotifications. It returns true when
 * the link was fully handled here.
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
   * A link with no registered listener yields false, because instanceof on null is false.
   */
  public static boolean shouldDismissNotification(@NotNull String link) {
    if ("closeNotification".equals(link)) {
      return true;
    }

    final NotificationLinkListener linkClickListener = UserNotifications.getInstance().getLinkClickListener(link);
    return linkClickListener instanceof NotificationLinkListener.CloseOnClickLinkListener;
  }

  /**
   * Returns true when the link was consumed. It returns false when the link is unknown, and also
   * for openSupportDialog, which records the click but still reports it as unhandled.
   */
  public static boolean handle(@NotNull String link) {
    if ("closeNotification".equals(link)) {
      return true;
    }
    if ("dismissSupportDialogOnboarding".equals(link)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return true;
    }
    if ("openSupportDialog".equals(link)) {
      PreferencesWrapper.getInstance().getBooleanPref("ide-support.onboarding-notification-clicked", false).setValue(true);
      return false;
    }
    if ("#prolongOfflineSeat".equals(link)) {
      try {
        // The configured offline lease duration, or its default, sets how long the offline seat is
        // requested for.
        final int leaseDuration = JRebelConfiguration.getDefault().offlineLeaseDuration().getValueOrDefault();
        JRebelLicensingImpl.getInstance().goOffline(leaseDuration);
      } catch (Exception e) {
        log.warn("Failed to acquire offline seat from License Server.", e);
        // A failed seat request is reported to the user as an error notification, and the link
        // still counts as handled.
        UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.ERROR)
            .setMessage(new HtmlMessageProducer("JRebel offline license failed", "Failed to acquire offline seat from License Server. Check the log for details."))
            .send();
      }
      return true;
    }
    // Block commands are checked only after every fixed command string, so none of those strings
    // can be treated as a block command.
    if (NotificationPermissions.isBlockCommand(link)) {
      NotificationPermissions.blockNotificationByCommand(link);
      return true;
    }

    if (handleCustomLinkClickListener(link)) return true;

    return false;
  }

  /**
   * Calls the registered listener's onClick, if there is one, and returns whether a listener
   * existed.
   */
  private static boolean handleCustomLinkClickListener(String link) {
    final NotificationLinkListener linkClickListener = UserNotifications.getInstance().getLinkClickListener(link);
    if (linkClickListener != null) {
      linkClickListener.onClick();
    }
    return linkClickListener != null;
  }
}
