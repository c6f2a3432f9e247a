/*
 * Presents a license that failed with an error as a LicenseWrapper that still carries the license
 * key and the exception. It always reports itself valid, MANAGED and not offline. The remaining
 * details are forwarded to the delegate only while that delegate exists and reports itself valid;
 * otherwise they come back as null, false or a seat count of 1. wrap decides whether the original
 * license is kept as the delegate.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

class ErrorLicenseWrapper implements LicenseWrapper {
  private final String licenseKey;
  /**
   * Null when the original license was invalid or not MANAGED, as decided in wrap.
   */
  private final LicenseWrapper delegate;
  private final Exception error;

  ErrorLicenseWrapper(String licenseKey, LicenseWrapper delegate, Exception error) {
    this.licenseKey = licenseKey;
    this.delegate = delegate;
    this.error = error;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isActive() {
    // The delegate's validity is checked again on every call, so the answers follow the delegate
    // if it later turns invalid.
    return delegate != null && delegate.isValid() && delegate.isActive();
  }

  @Override
  public String getOrganization() {
    return delegate != null && delegate.isValid() ? delegate.getOrganization() : null;
  }

  @Override
  public String getLicenseKey() {
    return licenseKey;
  }

  @Override
  public String getOwnerName() {
    return delegate != null && delegate.isValid() ? delegate.getOwnerName() : null;
  }

  @Override
  public String getEmail() {
    return delegate != null && delegate.isValid() ? delegate.getEmail() : null;
  }

  @Override
  public String getProductName() {
    return delegate != null && delegate.isValid() ? delegate.getProductName() : null;
  }

  @Override
  public String getLicenseId() {
    return delegate != null && delegate.isValid() ? delegate.getLicenseId() : null;
  }

  @Override
  public TrialInfo getTrialInfo() {
    return delegate != null && delegate.isValid() ? delegate.getTrialInfo() : null;
  }

  @Override
  public TrialInfo getPreviousTrialInfo() {
    return delegate != null && delegate.isValid() ? delegate.getPreviousTrialInfo() : null;
  }

  @Override
  public boolean isExpired() {
    return delegate != null && delegate.isValid() && delegate.isExpired();
  }

  @Override
  public Integer getDaysLeft() {
    return delegate != null && delegate.isValid() ? delegate.getDaysLeft() : null;
  }

  @Override
  public LicenseType getType() {
    return LicenseType.MANAGED;
  }

  @Override
  public LicenseState2 getState() {
    return delegate != null && delegate.isValid() ? delegate.getState() : null;
  }

  @Override
  public String getServerUrl() {
    return delegate != null && delegate.isValid() ? delegate.getServerUrl() : null;
  }

  @Override
  public Exception getError() {
    return error;
  }

  @Override
  public String getUserName() {
    return delegate != null && delegate.isValid() ? delegate.getUserName() : null;
  }

  @Override
  public boolean isOffline() {
    return false;
  }

  @Override
  public int getSeatCount() {
    // One seat is the fallback when there is no usable delegate.
    return delegate != null && delegate.isValid() ? delegate.getSeatCount() : 1;
  }

  static ErrorLicenseWrapper wrap(LicenseWrapper license, String licenseKey, Exception error) {
    // An invalid or non-MANAGED license gets a wrapper with no delegate, so none of its details
    // show through.
    if (!license.isValid() || license.getType() != LicenseType.MANAGED) {
      return new ErrorLicenseWrapper(licenseKey, null, error);
    }
    // An ErrorLicenseWrapper always passes the check above, so its own delegate is reused instead
    // of nesting wrappers; through wrap, a delegate is therefore never itself an
    // ErrorLicenseWrapper.
    if (license instanceof ErrorLicenseWrapper) {
      return new ErrorLicenseWrapper(licenseKey, ((ErrorLicenseWrapper)license).delegate, error);
    }
    return new ErrorLicenseWrapper(licenseKey, license, error);
  }
}
