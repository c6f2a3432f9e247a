/*
 * Compares the licensing status captured at construction with a later one and records, in three
 * volatile flags, whether the later status renewed an expired license, started an evaluation trial
 * or activated a non-trial license for the first time. Each comparison clears all flags first, so
 * the getters reflect only the most recent call.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LicenseChangeTracker {
  
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseChangeTracker.class);
  
  private volatile boolean trialActivated;
  private volatile boolean licenseActivatedForFirstTime;
  private volatile boolean licenseRenewed;
  
  private final LicensingStatus initialStatus;
  
  public LicenseChangeTracker(LicensingStatus initialStatus) {
    this.initialStatus = initialStatus;
  }
  
  /**
   * At most one flag is set per call: renewal applies when the initial license exists and has
   * expired, otherwise trial or first activation applies only when the initial status was neither
   * valid nor still loading. A null initial status leaves every flag false.
   */
  public void compareToInitialLicenseStatus(LicensingStatus newLicense) {
    this.reset();
    if (initialStatus == null) {
      return;
    } else if (initialStatus.license != null && initialStatus.isExpired()) {
      if (newLicense.isValid()) {
        // old expired license replaced with new license
        log.trace(" ********* setting licenseRenewed to true");
        licenseRenewed = true;
      }
    } else if (!initialStatus.isValid() && !initialStatus.isLoading() && newLicense.isValid()) {
      // 129 is the trial license type
      if (LicenseType.EVALUATION == newLicense.license.getLicenseType()) {
        log.trace(" ********* setting trialActivated to true");
        this.trialActivated = true;
      } else {
        log.trace(" ********* setting licenseActivatedForFirstTime to true");
        this.licenseActivatedForFirstTime = true;
      }
    }
  }

  private void reset() {
    this.trialActivated = false;
    this.licenseActivatedForFirstTime = false;
    this.licenseRenewed = false;
    
  }

  public boolean isTrialActivated() {
    return trialActivated;
  }

  public boolean isLicenseActivatedForFirstTime() {
    return licenseActivatedForFirstTime;
  }
  
  public boolean isLicenseRenewed() {
    return licenseRenewed;
  }
}
