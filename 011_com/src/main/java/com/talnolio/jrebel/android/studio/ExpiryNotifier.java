package com.talnolio.jrebel.android.studio;

import com.intellij.ide.BrowserUtil;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.project.Project;
import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.LicenseWrapper;

import org.joda.time.DateTime;

/**
 * Warns, once for each, when a trial has 3 days and then 24 hours left; the warning links to the buy page. Users who
 * have applied changes get the alternative text.
 */
public class ExpiryNotifier {

  private final LicenseWrapper license;
  private final int reloadCount;
  private final Project project;

  public ExpiryNotifier(LicenseWrapper license, int reloadCount, Project project) {
    this.license = license;
    this.reloadCount = reloadCount;
    this.project = project;
  }

  public void checkExpiry() {
    if (!license.isTrial() || license.getLicenseType() != LicenseType.EVALUATION || license.isExpired()) {
      return;
    }
    DateTime expiry = license.getExpiryDate();
    if (expiry == null) {
      return;
    }
    DateTime now = DateTime.now();
    if (expiry.isBefore(now.plusHours(24))) {
      show("JRebelAndroidPlugin.TrialExpiring24Hours", reloadCount > 0
          ? Messages.TrialMessages.TrialExpiryMessages.trialExpiring24HoursMessageAlt
          : Messages.TrialMessages.TrialExpiryMessages.trialExpiring24HoursMessage);
    } else if (expiry.isBefore(now.plusDays(3))) {
      show("JRebelAndroidPlugin.TrialExpiring3Days", reloadCount > 0
          ? Messages.TrialMessages.TrialExpiryMessages.trialExpiring3DaysMessageAlt
          : Messages.TrialMessages.TrialExpiryMessages.trialExpiring3DaysMessage);
    }
  }

  private void show(String key, String message) {
    new ShowLimiter(new IdePropertyStore(com.intellij.ide.util.PropertiesComponent.getInstance())).runIfAllowed(key, () ->
        AndroidNotification.warning("JRebel for Android trial expiring", message)
            .setListener((NotificationListener) (notification, event) ->
                BrowserUtil.browse("http://vendor.example/software/jrebel-for-android/buy?utm_source=androidstudio"))
            .show(project));
  }
}
