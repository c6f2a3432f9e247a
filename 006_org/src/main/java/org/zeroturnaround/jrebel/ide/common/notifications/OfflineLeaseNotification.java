/*
 * Warns the user shortly before an offline license lease runs out. init registers updateState as a
 * license-change listener and runs it once with the last known status, so the state is set both at
 * startup and on each later change. updateState cancels any running check and, for an offline
 * lease longer than 25 hours, schedules a LicenseCheckTask on the shared scheduler. The task shows
 * one expiry notification within the lease's last day, then cancels itself through the shared
 * timer field.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class OfflineLeaseNotification {

  /**
   * Single instance created by init; later init calls do nothing, so the listener is registered
   * only once.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(OfflineLeaseNotification.class);

  private static final long INITIAL_DELAY = TimeUnit.SECONDS.toMillis(30);
  private static final long CHECK_PERIOD = TimeUnit.HOURS.toMillis(1);

  private static OfflineLeaseNotification instance;

  /**
   * Handle of the scheduled check; updateState writes it from the listener and the task clears it
   * from the scheduler thread.
   */
  private ScheduledFuture<?> timer;

  public static void init() {
    if (instance == null) {
      instance = new OfflineLeaseNotification();
      Watcher.listenForLicenseChange(instance::updateState);
      instance.updateState(Watcher.getLastLicensingStatus());
    }
  }

  void updateState(LicensingStatus status) {
    // Cancel first, so a license change never leaves an old check running beside a new one or for
    // a lease that is gone.
    stopTimer();
    
    Licensing.SDKLicenseInfo licenseInfo = status.license;

    if (licenseInfo == null || !licenseInfo.isOfflineLease()) {
      log.debug("Not an offline lease - will not schedule checking");
      return;
    }

    // Length of the whole lease, not the time left. For example, a 30-day lease gives about 720
    // hours and is scheduled, while a 24-hour lease is skipped by the check below.
    long offlineLeaseDuration = licenseInfo.getValidUntil().getTimeInMillis()
        - licenseInfo.getValidFrom().getTimeInMillis();

    // leases of 25 hours or less are not checked
    if (offlineLeaseDuration <= TimeUnit.HOURS.toMillis(25)) {
      log.debug("Lease is too short - {} ms - will not schedule checking", offlineLeaseDuration);
      return;
    }

    log.debug("Have offline lease with duration {} ms - scheduling checking status", offlineLeaseDuration);
    // The first check runs 30 seconds after scheduling and then one hour after each run ends. A
    // new task object means a new couldNotConnectLicenseServer flag each time the lease changes.
    timer = SharedScheduler.getExecutor().scheduleWithFixedDelay(new LicenseCheckTask(),
        INITIAL_DELAY, CHECK_PERIOD, TimeUnit.MILLISECONDS);

  }

  /**
   * Repeat.ONCE with immediate() shows it right away; the flag picks both the notification type
   * and the body.
   */
  private void showNotificationAboutExpiration(boolean licenseServerOnline) {
    UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.LICENSING, Level.WARNING)
        .setType(getNotificationType(licenseServerOnline))
        .setMessage(new HtmlMessageProducer("JRebel offline seat expiring", getNotificationBody(licenseServerOnline)))
        .immediate().send();
  }

  private NotificationType getNotificationType(boolean licenseServerOnline) {
    return licenseServerOnline ? NotificationType.OFFLINE_LEASE_LS_ONLINE : NotificationType.OFFLINE_LEASE_LS_OFFLINE;
  }

  private String getNotificationBody(boolean licenseServerOnline) {
    // The type's command is the link target for "Don't show this again" in both variants.
    String command = getNotificationType(licenseServerOnline).command;
    if (licenseServerOnline)
      return String.format("%s<br/><br/>%s%s%s%s%s", "JRebel offline seat is about to expire. Do you want to renew it?",
          HtmlUtils.link("#prolongOfflineSeat", "Renew"), HtmlUtils.whiteSpace(4), 
          HtmlUtils.link("closeNotification", "Not now"), HtmlUtils.whiteSpace(4), 
          HtmlUtils.link(command, "Don't show this again"));
    else
      return String.format("%s<br/><br/>%s%s%s", "JRebel offline seat is about to expire.", 
          HtmlUtils.link("closeNotification", "Ok"), HtmlUtils.whiteSpace(4),
          HtmlUtils.link(command, "Don't show this again"));
  }

  private void stopTimer() {
    if (timer != null) {
      timer.cancel(true);
      timer = null;
    }
  }

  /**
   * Inner class, so it shares the outer timer and can stop its own schedule through stopTimer.
   */
  class LicenseCheckTask implements Runnable {
    /**
     * Set after the first failed server check, so the offline variant waits one more period for
     * the server to answer.
     */
    private boolean couldNotConnectLicenseServer = false;

    @Override
    public void run() {
      // Reads the latest license rather than the one that was scheduled, since the lease may have
      // ended or changed since then.
      Licensing.SDKLicenseInfo licenseInfo = Watcher.getLastLicensingInfo();
      if (licenseInfo == null || !licenseInfo.isOfflineLease()) {
        log.debug("Not on offline lease - cancelling timer");
        stopTimer();
        return;
      }

      // Negative once less than a day remains. For example, validUntil 20 hours from now gives 20h
      // − 24h = −4h, so the notification is due. An expired lease is also negative.
      long timeUntilCanShowNotification = licenseInfo.getValidUntil().getTimeInMillis() - System.currentTimeMillis()
          - TimeUnit.DAYS.toMillis(1);

      if (timeUntilCanShowNotification < 0) {
        // Reachable server: offer renewal and stop, so it is shown once.
        if (isLicenseServerAccessible()) {
          log.debug("LS is accessible - showing online variant");
          showNotificationAboutExpiration(true);
          stopTimer();
        } else if (couldNotConnectLicenseServer) {
          log.debug("Wasn't able to connect to LS - showing offline variant");
          showNotificationAboutExpiration(false);
          stopTimer();
        } else {
          log.debug("License Server was not accessible, waiting for another hour");
          couldNotConnectLicenseServer = true;
        }

      } else {
        log.debug("Need to wait {} ms longer until can show notification", timeUntilCanShowNotification);
      }

    }

    /**
     * Any exception from the availability check counts as offline; the message is only logged.
     */
    private boolean isLicenseServerAccessible() {
      try {
        JRebelLicensing.getInstance().checkLicenseServerAvailability();
        return true;
      } catch (Exception ex) {
        log.debug("LS is offline: {}", ex.getMessage());
        return false;
      }
    }
  }

}
