/*
 * Turns licensing status changes and activation results into licensing-area notifications. One
 * shared instance registers itself as a listener in init. licenseStatusChanged tests the status in
 * a fixed order and schedules at most one message, while onActivationFinished compares the
 * previous status with the new one to pick a success message. Recurring invalid-license
 * notifications share one condition field, and scheduling a new one switches the previous
 * condition off so only the newest can still show. Every notification passes through schedule,
 * which holds just the latest builder while the suspend counter is above zero and sends it when
 * resume brings the counter back to zero.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class LicenseNotifier implements Watcher.Listener, JRebelLicensing.ActivationFinishedListener {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseNotifier.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(LicenseNotifier.class);
  /**
   * Holds the shared instance: getInstance fills it lazily, and disposeInstance clears it.
   */
  private static final AtomicReference<LicenseNotifier> instance = new AtomicReference<LicenseNotifier>();

  /**
   * Last non-loading status seen by licenseStatusChanged; it stays null until the first one
   * arrives. It is used to tell a seat update failure from an obtain failure and as the baseline
   * for onActivationFinished.
   */
  private LicensingStatus previousLicenseStatus;

  /**
   * Condition of the most recently scheduled recurring invalid-license notification;
   * dismissPreviousNotification replaces it and turns the old one off.
   */
  private InvalidLicenseNotificationCondition invalidLicenseNotificationCondition = new InvalidLicenseNotificationCondition();
  /**
   * Count of suspend calls not yet matched by a resume; schedule holds notifications back while it
   * is above zero.
   */
  private final AtomicInteger shouldSuspendNewNotifications = new AtomicInteger();
  /**
   * Only one held builder is kept, so each notification scheduled during a suspension overwrites
   * the one before it.
   */
  private final AtomicReference<Notification.Builder> suspendedMessage = new AtomicReference<Notification.Builder>();

  /**
   * Set only by the listener of a seat update failure notification once it is shown; nothing in
   * this class clears it.
   */
  private volatile boolean hasShownLeaseUpdateFailure = false;

  private LicenseNotifier() {
  }

  /**
   * Listeners are registered only here, so no notifications are produced until init is called.
   */
  public static void init() {
    getInstance().initListeners();
  }

  private void initListeners() {
    Watcher.listenForRealLicenseStatus(this);
    JRebelLicensing.addActivationFinishedListener(this);
  }

  @Override
  public void licenseStatusChanged(LicensingStatus newStatus) {

    log.debug("LicenseNotifier.licenseStatusChanged, preferred license: {}", JRebelConfiguration.getDefault().preferredLicense().getValue());
    LicenseUtils.traceLog(newStatus);

    // Returns before previousLicenseStatus is updated, so a loading phase never becomes the
    // baseline for later comparisons.
    if (newStatus.isLoading()){
      log.trace("Ignoring loading status change");
      return;
    }

    // The branches are exclusive and tested in order, so an expired trial takes priority over
    // activation status, license-server errors and the missing-trial prompt.
    if (newStatus.isEvaluation() && newStatus.isExpired()) {
      StringBuilder sb = new StringBuilder();
      sb.append("Your trial has expired. The redeploys are back.<br><br>");

      sb.append(HtmlUtils.link(WebLink.getJrebelExtendTrialLink(newStatus), "Contact us"))
          .append(HtmlUtils.whiteSpace(5))
          .append(HtmlUtils.link("openLicenseActivationEnterLicense", "Enter a license"));

      scheduleInvalidLicenseNotification(Level.WARNING,
        "JRebel trial has ended",
          sb.toString(),
          new InvalidLicenseNotificationCondition());
    } else if (newStatus.isExpired() && !newStatus.isEvaluation()) {
      // An expired paid license uses its own condition, which limits how often the warning can
      // appear.
      scheduleLicenseExpiredNotification();
    } else if (newStatus.hasActivationStatus()) {
      ActivationStatus activationStatus = newStatus.getActivationStatus();
      String message = activationStatus.getMessage().getText();
      // A timed-out activation gets a link to the activation dialog. Timeout or a failed
      // confirmation email raises the level to ERROR, and other activation messages use INFO.
      if (activationStatus.isTimeout()) {
        message += " <br><a href=\"openLicenseActivationEnterLicense\">Open activation dialog.</a>";
      }
      scheduleInvalidLicenseNotification(
          activationStatus.isTimeout() || activationStatus.isConfirmationEmailFailed() ? Level.ERROR : Level.INFO,
          "JRebel",
        message,
          new InvalidLicenseNotificationCondition());
    } else if (newStatus.hasError() && LicenseUtils.isSourceLicenseServer(newStatus)) {
      // This counts as an update failure only if the previous status also came from a license
      // server and was valid. For example, a valid server status followed by an error gives
      // "Failed to update seat.", while a first error with a null previous status gives "Failed to
      // obtain seat.".
      boolean updateFailure = previousLicenseStatus != null && LicenseUtils.isSourceLicenseServer(previousLicenseStatus) && previousLicenseStatus.isValid();
      LicensingMessage message = newStatus.errorMessage;

      String prefix = String.format("Failed to %s seat.", updateFailure ? "update" : "obtain");

      UserNotificationEventListener listener = createLsNotificationListener(updateFailure);

      // Sent as a one-time notification with no condition, so later invalid-license scheduling
      // does not dismiss it.
      createSingleNotification(Level.ERROR,
      "JRebel license server failure",
        prefix + " " + message.getHtml(), null, listener);

      // logging this to console as well
      consoleLog.error(prefix + " " + message.getText());
    } else if (!newStatus.isValid() && noPreviousTrial()) {
      // we don't have any valid license and we never had any trial
      String message = "<a href=\"openLicenseActivation\">Activate your JRebel trial.</a>";

      // Reached only when the status is invalid and no trial footprint is detected. The condition
      // below adds a setup-guide check on top of the usual keep-and-invalid check.
      scheduleInvalidLicenseNotification(Level.INFO,
          "Get started with JRebel",
          message,
        new InvalidLicenseNotificationCondition() {
          @Override
          public boolean isNotificationValid(UserNotifications source, Notification notification) {
            // do not show notification while the setup guide is opened
            if (!JRebelClientAdapter.getInstance().isSetupGuideOpened()) {
              return super.isNotificationValid(source, notification);
            }
            return false;
          }
        });
    }

    // Recorded after every non-loading status, including statuses that produced no notification.
    previousLicenseStatus = newStatus;
  }

  private Product getProduct() {
    return JRebelClientAdapter.getInstance().getClientSettings().getProduct();
  }

  private boolean noPreviousTrial() {
    return !JRebelLicensing.getInstance().isTrialFootprintDetected(false);
  }

  public boolean isHasShownLeaseUpdateFailure() {
    return hasShownLeaseUpdateFailure;
  }

  public void setHasShownLeaseUpdateFailure() {
    hasShownLeaseUpdateFailure = true;
  }

  @Nullable
  private UserNotificationEventListener createLsNotificationListener(boolean isUpdate) {
    if (isUpdate) {
      return (event, source, notification) -> {
        if (event == NotificationEvent.SHOWN) {
          setHasShownLeaseUpdateFailure();
        }
      };
    }
    return null;
  }

  @Override
  public void onActivationFinished(LicensingStatus licensingStatus) {
    // Activation can finish before any non-loading status has been seen. The tracker is then built
    // with null, and this case is only logged.
    if (previousLicenseStatus == null) {
      log.info("Activation finished before previous state has been determined");
    }
    // The tracker classifies the change from the previous status to the new one as a trial
    // activation, a first-time license or a renewal.
    LicenseChangeTracker licenseTracker = new LicenseChangeTracker(previousLicenseStatus);
    licenseTracker.compareToInitialLicenseStatus(licensingStatus);

    Product product = getProduct();
    // On NetBeans, IntelliJ and Eclipse, any valid status shows the "enable JRebel for projects"
    // message, so the tracker-based branches are reached only for other products or invalid
    // statuses.
    if (Product.STANDALONE.equals(product)) {
      // nothing to do for standalone
    } else if (Arrays.asList(Product.NETBEANS, Product.INTELLIJ, Product.ECLIPSE).contains(product)
      && licensingStatus.isValid()) {
      showJRebelActivatedNotification();
    } else if (licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
      scheduleSuccessfulActivationNotification("Next: <a href=\"" + WebLink.getWhatNextLink(product) + "\">Run application server with JRebel agent.</a>");
    } else if (licenseTracker.isLicenseRenewed()) {
      scheduleSuccessfulActivationNotification("Thanks for being our customer. You rock!");
    } else if (licensingStatus.hasError() && licensingStatus.errorMessage.getExceptionMessage() != null) {
      consoleLog.error("Activation failed. " + licensingStatus.errorMessage.getText());
    }
  }

  public void showJRebelActivatedNotification() {
    String message = "Next: <a href=\"openProjectListPage\">enable JRebel for projects.</a>";
    // The condition hides the message while the setup guide is open and otherwise defers to the
    // startup-settings check.
    UserNotificationCondition condition = new VerifyStartupSettingsNotificationCondition() {
      @Override
      public boolean isNotificationValid(UserNotifications source, Notification notification) {
        // do not show notification while the setup guide is opened
        if (!JRebelClientAdapter.getInstance().isSetupGuideOpened()) {
          return super.isNotificationValid(source, notification);
        }
        return false;
      }
    };
    scheduleSuccessfulActivationNotification(message, condition);
  }

  private void scheduleSuccessfulActivationNotification(String message) {
    scheduleSuccessfulActivationNotification(message, null);
  }

  private void scheduleSuccessfulActivationNotification(String message, UserNotificationCondition condition) {
    createSingleNotification(Level.INFO, "JRebel activated", message, condition);
  }

  /**
   * Each call must be matched by one resumeNewNotifications; the held notification is sent only
   * when every suspender has resumed.
   */
  public void suspendNewNotifications() {
    log.info("suspendNewNotifications");
    // to suport simultaneous usage of suspend/resume from multiple sources lets use counter instead of boolean flag
    shouldSuspendNewNotifications.incrementAndGet();
  }

  /**
   * Synchronized on the instance, like schedule, so storing a held builder cannot interleave with
   * the final decrement and the take here.
   */
  private synchronized Notification.Builder stopAndPopSuspendedNotification() {
    Notification.Builder suspendedBuilder = null;
    if (shouldSuspendNewNotifications.get() < 0) {
      log.warn("programmer error: should-suspend-notifications 'resume' is called more than 'suspend' method.");
      // resetting just to be safe to current state
      shouldSuspendNewNotifications.set(0);
    }
    // For example, two suspends raise the count to 2. The first resume brings it to 1 and returns
    // null, and the second brings it to 0 and returns the held builder, clearing the slot.
    if (shouldSuspendNewNotifications.decrementAndGet() == 0) {
      // grabbing from atomic reference and setting NULL
      suspendedBuilder = suspendedMessage.getAndSet(null);
    }
    return suspendedBuilder;
  }

  public void resumeNewNotifications() {
    log.info("resumeNewNotifications");
    Notification.Builder suspendedNotification = stopAndPopSuspendedNotification();

    // only send last notification if any
    if (suspendedNotification != null) {
      // Sending happens outside the synchronized pop.
      suspendedNotification.send();
    }
  }

  private void dismissPreviousNotification(InvalidLicenseNotificationCondition nextCondition) {
    // Clearing the old condition's flag makes its notification invalid the next time the condition
    // is checked, so only the newest invalid-license notification can appear.
    invalidLicenseNotificationCondition.keepNotification = false;
    invalidLicenseNotificationCondition = nextCondition;
  }

  /**
   * The message text uses the renew link; the condition adds persisted limits on top of the
   * inherited keep-and-invalid check.
   */
  private synchronized void scheduleLicenseExpiredNotification() {
    final String message =
        "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE + "\">Renew</a> or <a href=\"" + "openLicenseActivationEnterLicense" + "\">enter license.</a>";

    log.trace("scheduleLicenseExpiredNotification");

    InvalidLicenseNotificationCondition nextCondition = new InvalidLicenseNotificationCondition() {
      @Override
      public boolean isNotificationValid(UserNotifications source, Notification notification) {
        // parent conditions
        if (!super.isNotificationValid(source, notification)) {
          log.trace("Can not show expired notification due to parent conditions");
          return false;
        }

        // do not show more times than 3
        if (getLicenseExpireNotificationShowCount().getValue() >= 3) {
          log.trace("Can not show expired notification because already shown max times");
          return false;
        }

        // do not show twice during last day
        if (getLastLicenseExpireNotificationTimestamp().getValue() > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)) {
          log.trace("Can not show expired notification because showed less than 24h ago");
          return false;
        }

        log.trace("Can show expired license notification");
        return true;
      }

    };

    dismissPreviousNotification(nextCondition);

    Notification.Builder notificationBuilder =
        UserNotifications.getInstance().startNotification(Repeat.RECURRING, Area.LICENSING, Level.WARNING)
            .setMessage(new HtmlMessageProducer("JRebel license has expired", message))
            .immediate()
            .addStateListener(new UserNotificationEventListener() {
              @Override
              public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
                if (event == NotificationEvent.SHOWN) {
                  log.trace("Licence expired notification was shown: {}", event);
                  // The timestamp and count change only when the notification is actually shown,
                  // not when it is scheduled.
                  getLastLicenseExpireNotificationTimestamp().setValue(System.currentTimeMillis());
                  getLicenseExpireNotificationShowCount().increment();
                }
              }
            })
            .setUnavoidable().setCondition(nextCondition);
    schedule(notificationBuilder);
  }

  public static void resetExpiredLicenseNotificationShowing() {
    log.trace("Licence expired notification preferences reset");
    // Removing both preferences brings back their defaults of 0, so the three-show limit and the
    // daily check start over.
    getLastLicenseExpireNotificationTimestamp().remove();
    getLicenseExpireNotificationShowCount().remove();
  }

  private static LongPreference getLastLicenseExpireNotificationTimestamp() {
    return PreferencesWrapper.getInstance().getLongPref("ide.license.expired-notification.last-warning-time", 0L);
  }

  private static IntegerPreference getLicenseExpireNotificationShowCount() {
    return PreferencesWrapper.getInstance().getIntegerPref("ide.license.expired-notification.show-count", 0);
  }

  /**
   * Dismisses the previous invalid-license condition, then builds a recurring notification. It
   * passes a 3-hour delay before recurring shows, a 13-minute show time and a 3-minute fade-off
   * start.
   */
  private synchronized void scheduleInvalidLicenseNotification(Level level, String title, String message, InvalidLicenseNotificationCondition condition) {
    log.trace("scheduleInvalidLicenseNotification: " + title + " | " + message);

    dismissPreviousNotification(condition);

    Notification.Builder notificationBuilder =
        UserNotifications.getInstance().startNotification(Repeat.RECURRING, Area.LICENSING, level)
            .setMessage(new HtmlMessageProducer(title, message))
            .immediate()
            .setDelayBeforeRecurringShow(TimeUnit.HOURS.toMillis(3))
            .setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13))
            .setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3))
            .setCondition(condition);

    schedule(notificationBuilder);
  }

  private synchronized void createSingleNotification(Level level, String title, String message, UserNotificationCondition condition) {
    createSingleNotification(level, title, message, condition, null);
  }

  /**
   * Builds a one-time notification and leaves invalidLicenseNotificationCondition untouched. The
   * listener and condition are added only when they are not null.
   */
  private synchronized void createSingleNotification(Level level, String title, String message, UserNotificationCondition condition, UserNotificationEventListener listener) {
    log.trace("createSingleNotification: " + title + " | " + message);

    Notification.Builder notificationBuilder =
        UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, level)
            .setMessage(new HtmlMessageProducer(title, message))
            .immediate();
    if (listener != null){
      notificationBuilder.addStateListener(listener);
    }
    if (condition != null){
      notificationBuilder.setCondition(condition);
    }

    schedule(notificationBuilder);
  }


  private synchronized void schedule(Notification.Builder notificationBuilder) {
    log.trace("schedule notificationBuilder. shouldSuspendNewNotifications=" + (shouldSuspendNewNotifications.get() > 0));
    // While suspended, the builder replaces any held one. For example, if two notifications are
    // scheduled during a suspension, only the second is sent on resume.
    if (shouldSuspendNewNotifications.get() > 0) {
      // keep the latest one until notifications are resumed
      suspendedMessage.set(notificationBuilder);
    } else {
      notificationBuilder.send();
    }
  }

  // singleton related
  public static LicenseNotifier getInstance() {
    // Check-then-CAS: if two threads race, only one new instance is stored, and both callers
    // return that stored instance.
    if (instance.get() == null) {
      instance.compareAndSet(null, new LicenseNotifier());
    }
    return instance.get();
  }

  /**
   * Drops the held builder without touching the suspend counter, so a later resume finds nothing
   * to send.
   */
  public void purgeSuspendedNotification() {
    suspendedMessage.set(null);
  }

  public static void disposeInstance() {
    // getAndSet ensures each stored instance is disposed at most once, even if this is called more
    // than once.
    LicenseNotifier notifier = instance.getAndSet(null);
    if (notifier != null)
      notifier.dispose();
  }

  public void dispose() {
    // Unregisters the activation listener.
    JRebelLicensing.removeActivationFinishedListener(this);
  }

  /**
   * Valid while the notification is kept and the last licensing status is not valid.
   */
  private static class InvalidLicenseNotificationCondition implements UserNotificationCondition {
    /**
     * Volatile because dismissPreviousNotification clears it on the scheduling thread while the
     * notification system reads it during condition checks.
     */
    volatile boolean keepNotification = true;

    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      // The condition also becomes false as soon as the watcher's last status is valid, so
      // invalid-license messages stop once a license works.
      return keepNotification && !Watcher.getLastLicensingStatus().isValid();
    }
  }

  /**
   * Valid only while the license is valid, startup settings have not been visited while activated,
   * and no redeploy or remote sync has been recorded.
   */
  private static class VerifyStartupSettingsNotificationCondition implements UserNotificationCondition {
    private final MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();

    @Override
    public boolean isNotificationValid(UserNotifications source, Notification notification) {
      if (PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
        return false;
      }

      LicensingStatus lastLicensingStatus = Watcher.getLastLicensingStatus();
      if (lastLicensingStatus != null && lastLicensingStatus.isValid()) {
        try {
          // Once activity is found, the visited flag is saved, so later checks return false at the
          // first test without reading the statistics again.
          if (hasRemoteSyncs() || hasRedeploys()) {
            PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
            return false;
          }
          return true;
        } catch (Exception e) {
          log.error("Failed to look up existing stats", e);
          return true;
        }
      } else {
        log.warn("Can't show VerifyStartupSettings as license is not valid");
        return false;
      }
    }

    private boolean hasRemoteSyncs() {
      // Live statistics are checked first; the stored remote sync total preference is the
      // fallback.
      if (statistics.getTotalRemoteSyncCount(System.currentTimeMillis()) > 0) {
        return true;
      }
      IntegerPreference remoteSyncCount = PreferencesWrapper.getInstance().getIntegerPref("ide.remote.sync-count-total", 0);
      return remoteSyncCount.getValue() > 0;
    }

    private boolean hasRedeploys() {
      return statistics.getTotalRedeployCount(System.currentTimeMillis()) > 0;
    }
  }
}
