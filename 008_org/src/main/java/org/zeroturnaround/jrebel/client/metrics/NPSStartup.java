/*
 * Decides, once per run, whether to schedule the survey notification, and tracks how the user
 * reacts to it through stored preferences. init runs the check immediately if a settled licensing
 * status is available; otherwise it waits for the first non-loading status from the watcher and
 * then unregisters. Scheduling requires a valid license active for more than a day, a guid, no
 * never-show click and a pass from NPSSender.shouldShowForGuid; the NPSShower is then asked to
 * display after a delay. The display and close callbacks keep a per-period show count and the last
 * show and close times that the next check reads.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.Clock;
import org.zeroturnaround.common.util.PrettyPrint;
import org.zeroturnaround.common.util.SystemClock;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public final class NPSStartup {

  /**
   * Supplied to init; showNotification receives a delay in milliseconds before the notification
   * should appear.
   */
  public interface NPSShower {

    void showNotification(long delay);
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSStartup.class);
  /**
   * Read once at class load; NPSSender uses it to choose the staging endpoint.
   */
  private static final boolean usingTestStorage = RebelConf.useTestStorage();

  /**
   * Non-null only while waiting for a settled license status; it is cleared after the first one is
   * handled, so that status is not acted on twice.
   */
  private static Watcher.Listener listener;
  private static NPSShower shower;
  private static boolean initialized = false;
  /**
   * Single time source for this class and for NPSSender; it is non-final and package-visible, so
   * code in the package can replace it.
   */
  static Clock CLOCK = new SystemClock();

  /**
   * Synchronized and guarded by initialized, so only the first successful call takes effect. When
   * notifications are disabled the method returns without setting the flag, so a later call can
   * try again.
   */
  public static synchronized void init(NPSShower shower) {
    if (initialized) {
      log.debug("already initialized");
      return;
    }
    if (!JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled()) {
      return;
    }

    initialized = true;

    log.trace("init - using test storage: {}", usingTestStorage);
    // The shower must be set before initNPS runs, because rescheduleShowing calls it directly.
    initShower(shower);

    LicensingStatus licensingStatus = Watcher.getInstance().getLastLicensingStatus();
    // A null or still-loading status can't be judged yet, so the decision is deferred to the
    // listener.
    if (licensingStatus != null && !licensingStatus.isLoading()) {
      initNPS(licensingStatus);
    } else {
      listener = new Watcher.Listener() {

        @Override
        public void licenseStatusChanged(LicensingStatus status) {
          log.debug("licenseStatusChanged() " + status);
          onLicenseStatusChanged(status);
        }
      };
      Watcher.getInstance().listenForLicenseChange(listener);
    }
  }

  public static synchronized void onNotificationDisplayed() {

    log.debug("onNotificationDisplayed");
    // Separate running total that NPSSender sends with the survey event; unlike the per-period
    // count below, it is never reset.
    prefs().getIntegerPref("nps.showing-count", 0).increment();

    prefs().getBooleanPref("nps.notification.shown", false).setValue(Boolean.TRUE);
    // The reset must come before the increment, so that in a new period the count becomes 1
    // instead of continuing from the old period's total.
    resetShowCountIfNotForCurrentPeriod();
    incrementShowCount();
    getPrefLastShowTime().setValue(CLOCK.currentTimeMillis());
    log.debug("show_count {}", getPrefShowCount().getValue());
  }

  private static void resetShowCountIfNotForCurrentPeriod() {
    long now = CLOCK.currentTimeMillis();
    if (getPrefShowCountPeriod().getValue() != DayInPeriod.getCurrentPeriod(now).periodStartMillis) {
      getPrefShowCount().setValue(0);
    }
  }

  private static void saveShowCountPeriod() {
    getPrefShowCountPeriod().setValue(DayInPeriod.getCurrentPeriod(CLOCK.currentTimeMillis()).periodStartMillis);
  }

  private static void incrementShowCount() {
    getPrefShowCount().increment();
    saveShowCountPeriod();
  }

  /**
   * After at least two displays in the period, closing records the close time; the next check
   * treats that time like a submit, which hides the survey for 180 days. A user who chose
   * never-show is left untouched.
   */
  public static synchronized void onNotificationClosed() {
    int count = getPrefShowCount().getValue();
    log.debug("onNotificationClosed. show_count {}", count);

    if (count >= 2 && !getPrefNeverShow().getValue()) {
      // reset count, so the survey will be shown next period again
      getPrefLastCloseTime().setValue(CLOCK.currentTimeMillis());
      getPrefShowCount().setValue(0);
      log.debug("user doesn't respond, stop showing for 6 months");
    }
  }

  /**
   * Runs on license changes while the listener is registered; null or loading statuses are
   * skipped, leaving the listener in place for the next update.
   */
  private static synchronized void onLicenseStatusChanged(LicensingStatus status) {
    if (status == null || status.isLoading()) {
      log.debug("Ignoring license status change");
      return;
    }
    // The null check stops a status delivered after removal from running initNPS a second time.
    if (listener != null) {
      Watcher.getInstance().removeLicenseChangeListener(listener);
      initNPS(status);
      listener = null;
    }
  }

  static void initShower(NPSShower shower) {
    NPSStartup.shower = shower;
  }

  /**
   * Requires a valid status and more than one day since activation, as measured by
   * NPSSender.timeFromActivation, e.g. 25 hours passes and 23 does not; returns whether the
   * notification was scheduled.
   */
  static boolean initNPS(LicensingStatus status) {
    if (status != null && status.isValid() && NPSSender.timeFromActivation(status) > TimeUnit.DAYS.toMillis(1)) {
      return rescheduleShowing();
    }
    log.debug("not showing NPS because of license: " + status);
    return false;
  }

  private static boolean rescheduleShowing() {
    log.debug("rescheduleShowing() ");
    // The guid comes from the watcher's current licensing, not from the status passed to initNPS.
    String guid = Watcher.getInstance().getLicensing().getGuid();
    if (guid == null) {
      log.debug("guid is missing");
      return false;
    }
    if (getPrefNeverShow().getValue()) {
      log.debug("Never show NPS notification has been clicked, so won't show. ");
      return false;
    }
    // The close time is passed as the submit time. onSubmit also sets the close time, so both
    // submitting and repeated closing start the 180-day wait.
    if (!NPSSender.shouldShowForGuid(guid, getPrefLastCloseTime().getValue(), getPrefLastShowTime().getValue())) {
      log.debug("time since last show " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getPrefLastShowTime().getValue()));
      log.debug("time since last close " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getPrefLastCloseTime().getValue()));
      log.debug("time since last submit " + PrettyPrint.duration(CLOCK.currentTimeMillis() - getLastSubmitTime()));
      return false;
    }

    long rescheduleDelay = NPSSender.getRescheduleDelay();
    log.debug("scheduled notification after {}ms", rescheduleDelay);
    // Reached only after every check passes; shower is whatever init stored.
    shower.showNotification(rescheduleDelay);
    return true;
  }

  private static long getLastSubmitTime() {
    return prefs().getLongPref("nps.time-submitted", 0L).getValue();
  }

  /**
   * Package-visible hook that NPSSender.report calls when a score is submitted.
   */
  static void onSubmit() {
    // save close time when clicked on submit score, this is re-used logic
    getPrefLastCloseTime().setValue(CLOCK.currentTimeMillis());
    // show count is also now 0 for the new period
    getPrefShowCount().setValue(0);
  }

  static boolean isUsingTestStorage() {
    return usingTestStorage;
  }

  private static PreferencesWrapper prefs() {
    return PreferencesWrapper.getInstance();
  }

  /* boolean preferences */
  public static BooleanPreference getPrefNeverShow() {
    // Public, so other code can read or set the never-show choice; a true value stops
    // rescheduleShowing before any time check.
    return prefs().getBooleanPref("ide.nps.never-show-again-clicked", false);
  }

  /* long preferences */
  private static LongPreference getPrefLastCloseTime() {
    return prefs().getLongPref("ide.nps.last-close-time", 0L);
  }

  private static LongPreference getPrefLastShowTime() {
    return prefs().getLongPref("ide.nps.last-show-time", 0L);
  }

  private static LongPreference getPrefShowCountPeriod() {
    return prefs().getLongPref("ide.nps.show-count-period", 0L);
  }

  /* integer preferences */
  private static IntegerPreference getPrefShowCount() {
    return prefs().getIntegerPref("ide.nps.show-count", 0);
  }

}
