/*
 * Warns the user, through a one-time licensing notification, that a non-server license with an
 * expiry date is about to run out. init registers for license changes and calls reset once with
 * the current status. Each reset cancels any scheduled check and, when the license type is valid,
 * not from a license server and dated, schedules a daily task that calls show. show re-checks
 * those conditions, the days left and a stored preference that allows at most two notifications at
 * least one day apart. The preference is cleared when a valid license is replaced by another valid
 * one.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseExpiringNotifier {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseExpiringNotifier.class);

  /**
   * A commercial license is announced from 5 days before expiry down to 0 days left; trials use
   * the 3-day window below.
   */
  private static final int NOTIFY_DAYS_BEFORE_COMMERCIAL_LICENSE_EXPIRES = 5;
  private static final int NOTIFY_DAYS_BEFORE_TRIAL_LICENSE_EXPIRES = 3;
  private static final int DAYS_BETWEEN_NOTIFICATIONS = 1;

  /**
   * Preference key that holds either the epoch-millisecond time of the first notification or
   * NOTIFICATION_DONE after the second.
   */
  private static final String NOTIFICATION_LAST_TIME = "ide.notifications.licenseExpire.lastTime";
  private static final String NOTIFICATION_DONE = "DONE";

  /**
   * Validity seen by the previous reset; it starts false, so the first reset never clears the
   * stored notification state.
   */
  private boolean isLastLicenseValid;
  /**
   * Handle of the daily check; it is replaced on every reset, so at most one task from this
   * notifier stays scheduled.
   */
  private ScheduledFuture<?> timer;

  public void init() {
    Watcher.listenForLicenseChange(new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus status) {
        reset(status);
      }
    });
    // Applies the status known at start-up, since the listener only reacts to later changes.
    reset(Watcher.getLastLicensingStatus());
  }

  void reset(LicensingStatus licenseStatus) {
    log.debug("Reset - lastLicense {} | license = {}", isLastLicenseValid, licenseStatus);
    // Cancels the old check before deciding anew, so a change to a server or undated license
    // leaves no task running.
    stopTimer();

    // Only a move from one valid license to another valid one restarts the two-notification cycle,
    // so a license replaced while still valid can be warned about again.
    if (isLastLicenseValid && licenseStatus.isValid()) {
      log.debug("Resetting LicenseExpiringNotification preferences");
      PreferencesWrapper.getInstance().getPrefs().remove(NOTIFICATION_LAST_TIME);
    }

    if (licenseStatus.hasValidLicenseType() && !licenseStatus.hasServerLicense() && licenseHasExpirationDate(licenseStatus)) {
      startTimer();
    }
    isLastLicenseValid = licenseStatus.isValid();
  }

  @Nullable String show(LicensingStatus licenseStatus) {
    log.debug("LicenseExpiringNotifier show {}", licenseStatus);
    if (licenseStatus.hasValidLicenseType() && !licenseStatus.hasServerLicense() && licenseHasExpirationDate(licenseStatus)) {
      return checkLicenseExpirationDateAndShowPopupIfNeeded(licenseStatus);
    }
    return null;
  }

  private boolean licenseHasExpirationDate(LicensingStatus licenseStatus) {
    return licenseStatus.license.getValidUntil() != null;
  }

  @Nullable
  private String checkLicenseExpirationDateAndShowPopupIfNeeded(LicensingStatus licenseStatus) {
    // An invalid status, such as an already expired one, never produces a notification.
    if (licenseStatus == null || !licenseStatus.isValid()) {
      return null;
    }

    int daysLeft = getDaysLeftBeforeExpiration(licenseStatus);
    if (isWithinNotifyRange(daysLeft, licenseStatus.isEvaluation()) && shouldShowNotification()) {
      return showLicenseAboutToExpirePopup(daysLeft, licenseStatus.isEvaluation());
    }
    return null;
  }

  private boolean isWithinNotifyRange(int daysLeft, boolean isEval) {
    log.debug("isWithinNotifyRange - days left {} - is Evaluation {}", daysLeft, isEval);
    // Example: a trial with 3 days left is in range but 4 days is not; a commercial license with 5
    // days left is in range.
    return (daysLeft >= 0) && (daysLeft <= (isEval ? NOTIFY_DAYS_BEFORE_TRIAL_LICENSE_EXPIRES : NOTIFY_DAYS_BEFORE_COMMERCIAL_LICENSE_EXPIRES));
  }

  // Allow to show the notification only twice (with days between)
  private boolean shouldShowNotification() {
    // The first call records the current time; a later call shows again only when that stored time
    // is at least a day old, and then writes DONE so no third notification follows.
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    String notificationLastTime = prefs.get(NOTIFICATION_LAST_TIME);
    if (notificationLastTime == null) {
      prefs.put(NOTIFICATION_LAST_TIME, String.valueOf(getNow()));
      log.debug("Show LicenseExpiringNotification nr 1 ({})", getNow());
      return true;
    }
    if (NOTIFICATION_DONE.equals(notificationLastTime)) {
      log.debug("Skipping LicenseExpiringNotification - shown twice ", notificationLastTime);
      return false;
    }

    if (StringUtils.isNumeric(notificationLastTime)) {
      // The stored time is in the past, so the difference is negative and is negated: a time
      // stored 30 hours ago gives -30 hours, toDays truncates it to -1, and the result is 1 day. A
      // non-numeric stored value skips this and suppresses the notification.
      int daysSinceLastNotification = -getDaysFromNow(Long.valueOf(notificationLastTime));
      if (daysSinceLastNotification >= DAYS_BETWEEN_NOTIFICATIONS) {
        prefs.put(NOTIFICATION_LAST_TIME, NOTIFICATION_DONE);
        log.debug("Show LicenseExpiringNotification nr 2 ({})", getNow());
        return true;
      }
    }

    log.debug("Skipping LicenseExpiringNotification - shown once (last: {})", notificationLastTime);
    return false;
  }

  private int getDaysLeftBeforeExpiration(LicensingStatus licenseStatus) {
    return getDaysFromNow(licenseStatus.license.getValidUntil().getTimeInMillis());
  }

  private int getDaysFromNow(long timestamp) {
    // TimeUnit.toDays truncates toward zero, so 36 hours ahead counts as 1 day and 20 hours ahead
    // as 0, which the title shows as "today".
    return (int) TimeUnit.MILLISECONDS.toDays(timestamp - getNow());
  }

  /**
   * Current time in epoch milliseconds; every day calculation and stored timestamp goes through
   * this method.
   */
  long getNow() {
    return System.currentTimeMillis();
  }

  @Nullable
  private String showLicenseAboutToExpirePopup(int daysLeft, boolean isEval) {
    // daysLeft 0 gives "will expire today", 1 gives "in 1 day" and 3 gives "in 3 days".
    String title = String.format("JRebel %s will expire %s",
                                 isEval ? "trial" : "license",
                                 daysLeft == 0 ? "today" :
                                         "in " + daysLeft + (daysLeft > 1 ? " days" : " day"));

    String message = "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a> or <a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>";

    // The result of send() becomes the return value of show; the scheduled task discards it.
    return UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
        .setMessage(new HtmlMessageProducer(title, message))
        .send();
  }

  /**
   * Each run reads the latest licensing status rather than the one seen when the task was
   * scheduled.
   */
  private static class LicenseExpiringTask implements Runnable {
    private final LicenseExpiringNotifier notifier;

    LicenseExpiringTask(LicenseExpiringNotifier notifier) {
      this.notifier = notifier;
    }

    @Override
    public void run() {
      notifier.show(Watcher.getLastLicensingStatus());
    }
  }

  private void startTimer() {
    // The first check runs one minute after scheduling, then once a day measured from the end of
    // each run.
    timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(new LicenseExpiringTask(this), TimeUnit.MINUTES.toMillis(1), TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS);
  }

  private void stopTimer() {
    if (timer != null) {
      // Interrupts a check that may be running, then drops the handle so a later stop does
      // nothing.
      timer.cancel(true);
      timer = null;
    }
  }

}
