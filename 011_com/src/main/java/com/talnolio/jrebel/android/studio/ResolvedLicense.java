/*
 * Merges three LicenseWrapper sources, checked in priority order, into one view together with a
 * fallback source and a server-allowed flag. Each string getter takes its value from the first
 * source where isTrial is true and the field is non-null, and returns an empty string instead of
 * null when none supplies one. isUsingLicenseServer can be turned off later through setSuppressed
 * without losing the stored flag.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

import org.apache.commons.lang3.StringUtils;

public class ResolvedLicense {
  private final LicenseWrapper primary;
  private final LicenseWrapper secondary;
  private final LicenseWrapper tertiary;
  private final LicenseSource fallback;
  private final boolean serverAllowed;
  private boolean suppressed;

  /**
   * All three wrappers must be non-null, because the getters call them without checks. Suppression
   * starts off.
   */
  ResolvedLicense(LicenseWrapper first, LicenseWrapper second, LicenseWrapper third,
                  LicenseSource fallback, boolean serverAllowed) {
    this.primary = first;
    this.secondary = second;
    this.tertiary = third;
    this.fallback = fallback;
    this.serverAllowed = serverAllowed;
    this.suppressed = false;
  }

  /**
   * Example: if primary is not trial, secondary is trial with a null last name and tertiary is
   * trial with "x", the result is "x".
   */
  public String getActivationUrl() {
    String url = null;
    if (primary.isTrial()) {
      url = primary.getLastName();
    }
    if (url == null && secondary.isTrial()) {
      url = secondary.getLastName();
    }
    if (url == null && tertiary.isTrial()) {
      url = tertiary.getLastName();
    }
    if (url == null) {
      url = "";
    }
    return url;
  }

  public String getUserEmail() {
    String email = null;
    if (primary.isTrial()) {
      email = primary.getOrganization();
    }
    if (email == null && secondary.isTrial()) {
      email = secondary.getOrganization();
    }
    if (email == null && tertiary.isTrial()) {
      email = tertiary.getOrganization();
    }
    if (email == null) {
      email = "";
    }
    return email;
  }

  public String getLicensee() {
    String licensee = null;
    if (primary.isTrial()) {
      licensee = primary.getLicenseKey();
    }
    if (licensee == null && secondary.isTrial()) {
      licensee = secondary.getLicenseKey();
    }
    if (licensee == null && tertiary.isTrial()) {
      licensee = tertiary.getLicenseKey();
    }
    if (licensee == null) {
      licensee = "";
    }
    return licensee;
  }

  public String getLicenseType() {
    String type = null;
    if (primary.isTrial()) {
      type = primary.getFirstName();
    }
    if (type == null && secondary.isTrial()) {
      type = secondary.getFirstName();
    }
    if (type == null && tertiary.isTrial()) {
      type = tertiary.getFirstName();
    }
    if (type == null) {
      type = "";
    }
    return type;
  }

  public String getLicenseServerUrl() {
    String url = null;
    if (primary.isTrial()) {
      url = primary.getProduct();
    }
    if (url == null && secondary.isTrial()) {
      url = secondary.getProduct();
    }
    if (url == null && tertiary.isTrial()) {
      url = tertiary.getProduct();
    }
    // The fallback's server URL is used only when no wrapper supplied one and the resolved
    // licensee is non-blank. If all three wrappers are non-trial, getLicensee is empty and the
    // result is empty even when the fallback has a URL.
    String lessSpecific = fallback.getServerUrl();
    if (url == null && lessSpecific != null && StringUtils.isNotBlank(getLicensee())) {
      url = lessSpecific;
    }
    if (url == null) {
      url = "";
    }
    return url;
  }

  /**
   * Suppression takes priority: when set, the result is false even if serverAllowed is true.
   */
  public boolean isUsingLicenseServer() {
    if (suppressed) {
      return false;
    }
    return serverAllowed;
  }

  public void setSuppressed(boolean notUsingLicenseServer) {
    this.suppressed = notUsingLicenseServer;
  }

  /**
   * True only when primary is not trial and tertiary is both trial and registered. The secondary
   * wrapper is not consulted.
   */
  boolean isOfflineFallback() {
    return !primary.isTrial() && tertiary.isTrial() && tertiary.isRegistered();
  }
}
