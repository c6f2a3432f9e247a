/*
 * Decides whether to show a trial notification and which one, and checks whether an expired
 * evaluation license has been extended. refreshTrial acts only for trial licenses whose first
 * installed plugin version meets the configured minimum. It then picks a notice from the license
 * type, the seat info and whether the license manager is online. Each notice passes two gates:
 * markShownOnce, which lets a user see only the first notice type ever chosen for them, and the
 * ShowLimiter, keyed by that type plus the user id. isTrialActive returns true only after
 * checkLicense succeeds for an expired evaluation license with VALID_DAYS seat info, and shows the
 * trial-extended notice at that point.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.LicenseType;
import com.talnolio.jrebel.android.studio.metrics.VersionTracker;
import com.talnolio.jrebel.android.studio.ui.notifications.JRebelNotifications;
import com.talnolio.jrebel.android.studio.ui.trial.TrialExtension;
import com.zt.jrebel.android.license.LicenseManager;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.version.JRebelVersion;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrialExtensionImpl implements TrialExtension {
  /**
   * Shared window passed to the limiter for the trial-available and trial-reset notices; the
   * new-features notice calls the limiter without one.
   */
  private static final ShowCondition throttleWindow = ShowCondition.of(7L);

  private static final Logger log = LoggerFactory.getLogger(TrialExtensionImpl.class);

  private final LicenseManager licenseManager;
  private final PropertyStore settings;
  private final ShowLimiter throttler;
  private final VersionTracker versionTracker;
  private final JRebelNotifications notifications;
  private final TrialSettings.TrialSettingsProvider trialSettings;

  public TrialExtensionImpl(LicenseManager licenseManager,
                            PropertyStore settings,
                            ShowLimiter throttler,
                            VersionTracker versionTracker,
                            JRebelNotifications notifications,
                            TrialSettings.TrialSettingsProvider trialSettings) {
    this.licenseManager = licenseManager;
    this.settings = settings;
    this.throttler = throttler;
    this.versionTracker = versionTracker;
    this.notifications = notifications;
    this.trialSettings = trialSettings;
  }

  @Override
  public void refreshTrial() {
    final LicenseWrapper selectedLicense = licenseManager.getSelectedLicense();
    if (!selectedLicense.isTrial()) {
      return;
    }

    // Users whose first installed version does not pass the configured
    // version check get no extension notifications.
    final JRebelVersion version = versionTracker.getFirstInstalledVersion();
    if (!version.isAtLeast(trialSettings.getMinimumFirstVersion())) {
      log.info("User's first version was " + version +
              ", not eligible for any extension notifications");
      return;
    }

    // The same user id keys both the shown-once property and the limiter entries, so all gating is
    // per user.
    int userId = trialSettings.getUserId();

    // FREE gets the reset notice when online and the available notice when offline. DEDICATED,
    // MANAGED, BUSINESS and PERSONAL get new features. EVALUATION with VALID_DAYS gets the reset
    // notice only while unexpired and valid, and other EVALUATION seat info gets new features.
    // Types without a case show nothing.
    switch (selectedLicense.getLicenseType()) {
      case FREE:
        if (licenseManager.isOnline()) {
          maybeShowTrialReset(userId);
        } else {
          maybeShowTrialAvailable(userId);
        }
        break;
      case DEDICATED:
      case MANAGED:
      case BUSINESS:
      case PERSONAL:
        maybeShowNewFeatures(userId);
        break;
      case EVALUATION:
        if (selectedLicense.getSeatInfo() == ExpiryStatus.VALID_DAYS) {
          if (!selectedLicense.isExpired()) {
            if (licenseManager.isLicenseValid(selectedLicense)) {
              maybeShowTrialReset(userId);
            }
          }
        } else {
          maybeShowNewFeatures(userId);
        }
        break;
    }
  }

  @Override
  public boolean isTrialActive() {
    LicenseWrapper selectedLicense = licenseManager.getSelectedLicense();
    if (!selectedLicense.isTrial()) {
        return false;
    }

    // Only this combination can report an active trial; any other type or seat info returns false
    // without calling checkLicense.
    if (selectedLicense.getLicenseType() == LicenseType.EVALUATION
        && selectedLicense.getSeatInfo() == ExpiryStatus.VALID_DAYS) {
      // An unexpired license also returns false; true means the license had expired and
      // checkLicense then accepted it.
      if (selectedLicense.isExpired()) {
        try {
          if (licenseManager.checkLicense()) {
            notifications.showTrialNotification();

            return true;
          }
        } catch (IOException ioe) {
          // A storage failure is logged at debug level and treated as not extended.
          log.debug("Could not set new license info to storage!", ioe);
        }
        return false;
      }

      return false;
    }

    return false;
  }

  /**
   * Ensures that only one type of notification will be shown to any user.
   * @return true if the given type should be shown to the user now.
   */
  private boolean markShownOnce(String type, int userId) {
    // Example: user 42 first reaching the offline FREE case stores TrialAvailableThrottle under
    // TrialExtensionTypeShown42. Later calls with that type return true again and leave the rest
    // to the limiter, while the reset or new-features type returns false for that user from then
    // on.
    String propName = "JRebelAndroidPlugin.TrialExtensionTypeShown" + userId;
    String shown = settings.getProperty(propName);
    if (shown == null) {
      settings.setProperty(propName, type);
      return true;
    }
    return shown.equals(type);
  }

  private void maybeShowTrialAvailable(int userId) {
    // The type string doubles as the limiter key prefix, which for user 42 gives
    // JRebelAndroidPlugin.TrialAvailableThrottle42.
    if (markShownOnce("JRebelAndroidPlugin.TrialAvailableThrottle", userId)) {
      throttler.runIfAllowed("JRebelAndroidPlugin.TrialAvailableThrottle" + userId,
                             throttleWindow,
                             3,
                             notifications::showExpiredNotification);
    }
  }

  private void maybeShowTrialReset(int userId) {
    if (markShownOnce("JRebelAndroidPlugin.TrialResetThrottle", userId)) {
      throttler.runIfAllowed("JRebelAndroidPlugin.TrialResetThrottle" + userId,
                             throttleWindow,
                             3,
                             notifications::showActivationNotification);
    }
  }

  private void maybeShowNewFeatures(int userId) {
    if (markShownOnce("JRebelAndroidPlugin.NewFeaturesThrottle", userId)) {
      throttler.runIfAllowed("JRebelAndroidPlugin.NewFeaturesThrottle" + userId,
                             notifications::showUpdateNotification);
    }
  }
}
