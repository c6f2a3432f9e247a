/*
 * Shows an onboarding notification that points users to the support ticket dialog, with limits
 * kept in IDE preferences. show builds a new notifier and, unless suppressed, queues a delayed
 * notification. Its listener counts each display and stores the time. shouldSuppressNotification
 * runs both before queueing and again as the notification's condition when it is about to show. So
 * opening the dialog, clicking the notification, two displays, or a display in the last 14 days
 * blocks it. recordSupportDialogOpened sets the preference that stops it for good.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class SupportDialogOnboardingNotifier {
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(SupportDialogOnboardingNotifier.class);
  
  public static final String PREF_IDE_SUPPORT_DIALOG_OPENED = "ide-support.dialog-opened"; //$NON-NLS-1$
  public static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED = "ide-support.onboarding-notification-clicked"; //$NON-NLS-1$
  private static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN = "ide-support.onboarding-notification-nr-times-shown"; //$NON-NLS-1$
  private static final String PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN = "ide-support.onboarding-notification-last-time-shown"; //$NON-NLS-1$
  
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN = 2;
  private static final int IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW = 14;
  
  /**
   * Shown count and last shown time in epoch milliseconds. Both are read here at construction,
   * while the two boolean preferences are fetched on each check.
   */
  private final IntegerPreference nrTimesSupportDialogNotificationShownPref = PreferencesWrapper.getInstance().getIntegerPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_NR_TIMES_SHOWN, 0);
  private final LongPreference lastTimeSupportDialogNotificationShownPref = PreferencesWrapper.getInstance().getLongPref(PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_LAST_TIME_SHOWN, 0L);

  SupportDialogOnboardingNotifier() {
  }
  
  public static void show() {
    new SupportDialogOnboardingNotifier().showSupportDialogOnboardingNotification();
  }

  private void showSupportDialogOnboardingNotification() {
    if (shouldSuppressNotification()) {
      return;
    }
    //make the delay big in Prod
    long delayBeforeFirstShow = TimeUnit.HOURS.toMillis(1);
    // A config switch for tests that cuts the one-hour wait to five seconds.
    if (RebelConf.getBooleanOrDefault("rebel.ide.test.fast_support_notification", false)) {
      delayBeforeFirstShow = TimeUnit.SECONDS.toMillis(5);
    }

    String title = "Need help with JRebel?";

    String body = "Issues with JRebel? Get in touch using <b>Help > JRebel > Submit a Support Ticket</b>." +
                  "<br><br>" +
                  HtmlUtils.link("openSupportDialog", "Open the dialog now") + HtmlUtils.whiteSpace(5) +
                  HtmlUtils.link("dismissSupportDialogOnboarding", "Don't show this again");

    // The condition lambda checks the rules again when the notification is due, so a dialog opened
    // during the one-hour delay still blocks it.
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO).
        setDelayBeforeFirstShow(delayBeforeFirstShow).setMessage(
        new HtmlMessageProducer(title, body)).addStateListener(new UserNotificationEventListener() {
          @Override
          public void onNotificationEvent(NotificationEvent event, UserNotifications source,
              Notification notification) {
            // Only actual displays are counted, not scheduling, so a notification blocked by its
            // condition does not use one of the two shows.
            if (NotificationEvent.SHOWN.equals(event)) {
              nrTimesSupportDialogNotificationShownPref.increment();
              lastTimeSupportDialogNotificationShownPref.setValue(System.currentTimeMillis());
            }
          }
        }).setCondition((source,notification) -> !shouldSuppressNotification()).send();
  }
  
  /**
   * Checks in order, and the first match wins: clicked, shown twice or more, shown within 14 days,
   * dialog opened. Returns false only when none applies.
   */
  boolean shouldSuppressNotification() {
    BooleanPreference hasClickedSupportDialogNotificationPref = PreferencesWrapper.getInstance().getBooleanPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_ONBOARDING_NOTIFICATION_CLICKED, false);
    BooleanPreference hasOpenedSupportDialogPref = PreferencesWrapper.getInstance().getBooleanPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_DIALOG_OPENED, false);

    if (hasClickedSupportDialogNotificationPref.getValue()) {
      log.trace("The onboarding notification has been clicked already, skipping..."); //$NON-NLS-1$
      return true;
    }

    if (nrTimesSupportDialogNotificationShownPref.getValue() >= IDE_SUPPORT_ONBOARDING_NOTIFICATION_MAX_TIMES_SHOWN) {
      log.trace("The onboarding notification has been shown twice already, skipping..."); //$NON-NLS-1$
      return true;
    }
    
    // The default last time of 0 gives a huge gap, so the first show is never blocked by this
    // rule. If it was shown on day 0, a check on day 10 blocks it and one on day 15 passes.
    if (System.currentTimeMillis() - lastTimeSupportDialogNotificationShownPref.getValue() < TimeUnit.DAYS.toMillis(IDE_SUPPORT_ONBOARDING_NOTIFICATION_DAYS_UNTIL_RESHOW)) {
      log.trace("Showed the onboarding notification less than 2 weeks ago, skipping..."); //$NON-NLS-1$
      return true;
    }
    
    if (hasOpenedSupportDialogPref.getValue()){
      log.trace("The Support Dialog has been opened already, skipping..."); //$NON-NLS-1$
      return true;
    }
    
    log.trace("Scheduling onboarding notification."); //$NON-NLS-1$
    return false;
  }

  public static void recordSupportDialogOpened(){
    log.trace("Support Dialog opened, must not show onboarding notification anymore..."); //$NON-NLS-1$
    // After this, every check, including the condition of a notification already waiting, returns
    // true.
    PreferencesWrapper.getInstance().getBooleanPref(SupportDialogOnboardingNotifier.PREF_IDE_SUPPORT_DIALOG_OPENED, false).setValue(true);
  }
}
