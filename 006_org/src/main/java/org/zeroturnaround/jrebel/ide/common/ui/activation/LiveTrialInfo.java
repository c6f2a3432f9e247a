/*
 * Builds trial info snapshots from one shared instance that remembers whether the trial
 * registration API has been seen available. A negative check made while the last licensing status
 * is not valid schedules a single re-check one minute later on the shared scheduler. That re-check
 * clears the scheduled flag before checking again, so repeated failures keep retrying once per
 * minute. loadCache runs the first check before any createTrialInfo call.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * A lazy version of a trial info, which will assess trial API availability when attempting to create a trial info.
 */
public class LiveTrialInfo {
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LiveTrialInfo.class);
  
  private static final LiveTrialInfo instance = new LiveTrialInfo();
  
  /**
   * Once true, later checks return immediately without querying the licensing API again.
   */
  private final AtomicBoolean trialRegistrationAPIAvailable = new AtomicBoolean(false);
  /**
   * True while a re-check is queued, which keeps concurrent failures from queuing more than one.
   */
  private final AtomicBoolean isScheduled = new AtomicBoolean(false);
  private final long delayMs = TimeUnit.MINUTES.toMillis(1);
  private final ScheduledExecutorService executorService;
  
  public static TrialInfo createTrialInfo() {
    return new SimpleTrialInfo(
        instance.isTrialRegistrationAPIAvailable(),
        LicenseUtils.hasFootprintOfTrial(),
        instance.isTrialLicenseExpired());
  }
  
  LiveTrialInfo() {
    this.executorService = SharedScheduler.getExecutor();
  }
  
  public static void loadCache() {
    instance.isTrialRegistrationAPIAvailable();
  }
  
  private boolean isTrialLicenseExpired() {
    Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    // Only a detected end date strictly before now counts as expired; no detected date means not
    // expired.
    return (detectedTrialUntil != null) && detectedTrialUntil.before(Calendar.getInstance());
  }
  
  private boolean isTrialRegistrationAPIAvailable() {
    if (this.trialRegistrationAPIAvailable.get()) {
      return true;
    }
    
    boolean apiAvailable = this.checkTrialRegistrationAPIAvailable();
    log.trace("trialRegistrationAPIAvailable={}", apiAvailable);
    
    if (!apiAvailable) {
      if (!this.isScheduled.get()) {
        LicensingStatus status = Watcher.getLastLicensingStatus();
        // compareAndSet lets exactly one racing caller schedule the retry; with a valid license no
        // retry is queued at all.
        if (!status.isValid() && this.isScheduled.compareAndSet(false, true)) {
          this.executorService.schedule(this::runScheduledTrialRegistrationAPICheck, this.delayMs, TimeUnit.MILLISECONDS);
        }
      }
    }
    trialRegistrationAPIAvailable.set(apiAvailable);
    return apiAvailable;
  }
  
  final void runScheduledTrialRegistrationAPICheck() {
    // Cleared before checking, so a failed re-check can queue the next retry one minute later.
    this.isScheduled.set(false);
    this.isTrialRegistrationAPIAvailable();
  }
  
  @SuppressWarnings("deprecation")
  private boolean checkTrialRegistrationAPIAvailable() {
    return JRebelLicensing.getInstance().isTrialRegistrationAvailable();
  }

}
