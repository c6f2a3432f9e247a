/*
 * Wraps a LicensingStatus and passes its checks through. Start and end dates come from the server
 * license when one is present, and otherwise from the license's own validity period. Most
 * accessors are package-private and meant for code in the same package.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Calendar;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class WrappedLicensingStatus {

  final LicensingStatus licenseStatus;

  WrappedLicensingStatus(final LicensingStatus orig) {
    licenseStatus = orig;
  }

  boolean hasValidLicenseType() {
    return licenseStatus.hasValidLicenseType();
  }

  public boolean isValid() {
    return licenseStatus.isValid();
  }

  Calendar getLicenseEndDate() {
    return licenseStatus.hasServerLicense() ? licenseStatus.license.getLicenseServerLicenseValidUntil() : licenseStatus.license.getValidUntil();
  }

  Calendar getLicenseStartDate() {
    return licenseStatus.hasServerLicense() ? licenseStatus.license.getLicenseServerLicenseValidFrom() : licenseStatus.license.getValidFrom();
  }

  /**
   * A null end date means the license never expires.
   */
  boolean licenseHasExpirationDate() {
    return this.getLicenseEndDate() != null;
  }

  public boolean hasServerLicense() {
    return licenseStatus.hasServerLicense();
  }

  public boolean isEvaluation() {
    return licenseStatus.isEvaluation();
  }
}
