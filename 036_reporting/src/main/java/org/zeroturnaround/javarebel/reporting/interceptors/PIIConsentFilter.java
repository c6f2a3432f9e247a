package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

/**
 * Without the user's consent to personal reporting, strips the personally identifiable properties of each message.
 */
public class PIIConsentFilter extends AbstractFilter {

  private final Preferences preferences;

  public PIIConsentFilter(Preferences preferences) {
    this.preferences = preferences;
  }

  @Override
  protected boolean shouldDiscardMessage(ReportMessage message) {
    if (!MetricsConsentUtil.hasGivenConsent(preferences.snapshot())) {
      MetricsConsentUtil.removePersonalLicenseInformation(message);
    }
    return false;
  }
}
