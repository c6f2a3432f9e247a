/*
 * Warns about the required Hybris build setup through two channels. The first is a console warning
 * written at most once per IDE runtime. The second is a user notification that is suppressed once
 * it has been shown in this runtime, or once a persisted per-IDE counter reaches two. The
 * notification's state listener updates that counter, sets the in-memory flag and records a
 * timestamp when the notification is actually shown. The suppression check runs both before the
 * notification is built and again as its send condition.
 */
package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.StorageProperty;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationEvent;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationEventListener;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class HybrisRebelXmlExclusionNotifier {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HybrisRebelXmlExclusionNotifier.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(HybrisRebelXmlExclusionNotifier.class);

  private static final String LINK_MANUALS_HYBRIS_BACKOFFICE_EXTENSION_CONFIGURATION =
      "https://manuals.jrebel.com/jrebel/standalone/hybris.html#exception-configuring-the-backoffice-extensions";

  /**
   * Storage key for the persisted per-IDE count of how often the notification was shown; it reads
   * as 0 when absent.
   */
  private static final String PROP_HYBRIS_REBEL_XML_EXCLUSION_NOTIFICATION_NR_TIMES_SHOWN =
      "ide.hybris-rebel-xml-exclusion-notification-nr-times-shown";

  /**
   * Stored counts of 0 or 1 still allow the notification; at 2 it is suppressed for good.
   */
  private static final int IDE_HYBRIS_REBEL_XML_EXCLUSION_NOTIFICATION_MAX_TIMES_SHOWN = 2;

  /**
   * One shared instance, so both flags apply to every caller of the static entry point in this
   * runtime.
   */
  private static final HybrisRebelXmlExclusionNotifier INSTANCE = new HybrisRebelXmlExclusionNotifier();

  /**
   * Set only from the SHOWN event listener, not when the notification is merely scheduled.
   */
  private final AtomicBoolean notificationShown;
  /**
   * Flipped on the first console write so the warning is not repeated.
   */
  private final AtomicBoolean consoleLogShown;

  public static void showNotificationAndConsoleLog() {
    INSTANCE.showAndLog();
  }

  HybrisRebelXmlExclusionNotifier() {
    notificationShown = new AtomicBoolean(false);
    consoleLogShown = new AtomicBoolean(false);
  }

  void showAndLog() {
    // The console warning goes first and does not depend on notification suppression.
    logToConsole();
    showNotification();
  }

  private void showNotification() {
    if (shouldSuppressNotification()) {
      return;
    }
    // A fresh UID links the "here" anchor in the body to the link listener registered below.
    final NotificationLinkListener.UID instructionLinkUid = NotificationLinkListener.UID.create();

    final String title = "JRebel Hybris setup";
    final String body = "To properly use JRebel with Hybris, modify compiling.xml as instructed " +
        HtmlUtils.link(instructionLinkUid.getUid(), "here") + ".<br><br>" +
        HtmlUtils.link(NotificationType.HYBRIS_REBEL_XML_EXCLUSION_WARNING.command, "Don't show this again");

    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO).immediate()
        .setType(NotificationType.HYBRIS_REBEL_XML_EXCLUSION_WARNING)
        .setMessage(new HtmlMessageProducer(title, body))
        .addStateListener(new UserNotificationEventListener() {
          @Override
          public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
            // Only the SHOWN event counts; other events leave the counter and flag untouched.
            if (NotificationEvent.SHOWN.equals(event)) {
              StorageProperty<Integer> shownProperty = timesNotificationShownForThisIdeProperty();
              // Read-then-write increment; for example, a stored 1 becomes 2, which blocks the
              // notification in later runtimes.
              shownProperty.set(shownProperty.get() + 1);
              notificationShown.set(true);
              PreferencesWrapper.getInstance().getPrefs().putLong("ide.hybris.ant-notif-shown", System.currentTimeMillis());
            }
          }
        })
        .addLinkListener(instructionLinkUid, () -> {
          PreferencesWrapper.getInstance().getPrefs().putLong("ide.hybris.ant-notif-clicked", System.currentTimeMillis());
          WebLink.browse(LINK_MANUALS_HYBRIS_BACKOFFICE_EXTENSION_CONFIGURATION);
        })
        .setCondition((source, notification) -> !shouldSuppressNotification())
        .send();
  }

  private void logToConsole() {
    // getAndSet returns the previous value: the first call sees false and writes the warning, and
    // later calls only trace.
    if (consoleLogShown.getAndSet(true)) {
      log.trace("The hybris rebel.xml exclusion warning has already been written to console log in this ide runtime, skipping...");
    } else {
      consoleLog.warn(
          "To properly use JRebel with Hybris backoffice modules, modify compiling.xml in Hybris distribution as instructed here: " +
          LINK_MANUALS_HYBRIS_BACKOFFICE_EXTENSION_CONFIGURATION
      );
    }
  }

  private boolean shouldSuppressNotification() {
    // The in-memory flag is checked before the persisted counter, so a repeat within one runtime
    // needs no storage read.
    if (notificationShown.get()) {
      log.trace("The hybris rebel.xml exclusion notification has already been shown in this ide runtime, skipping...");
      return true;
    }

    // For example, a stored count of 2 is >= 2, so the notification is skipped.
    if (timesNotificationShownForThisIdeProperty().get() >= IDE_HYBRIS_REBEL_XML_EXCLUSION_NOTIFICATION_MAX_TIMES_SHOWN) {
      log.trace("The hybris rebel.xml exclusion notification has been shown twice already for this IDE, skipping...");
      return true;
    }

    log.trace("Scheduling 'JRebel Hybris setup' notification.");
    return false;
  }

  @NotNull
  private StorageProperty<Integer> timesNotificationShownForThisIdeProperty() {
    return IdeInstance.getInstance().storage().getIntegerProperty(PROP_HYBRIS_REBEL_XML_EXCLUSION_NOTIFICATION_NR_TIMES_SHOWN, 0);
  }
}
