/*
 * Wraps a LicenseWrapper and a flag for whether offers may be shown, and answers the questions
 * ActivationPanel asks when it sets up the page: the type label, which state text applies, and
 * which of buy, trial and free are offered. Each method reads the wrapper at call time, so every
 * answer follows the wrapper's current values.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.license.ui.ActivationException;

import org.joda.time.DateTime;

class LicenseStatus {
  private final LicenseWrapper license;
  private final boolean allowOffers;

  LicenseStatus(LicenseWrapper license, boolean showOffers) {
    this.license = license;
    allowOffers = showOffers;
  }

  boolean isActive() {
    return license.isPerpetual();
  }

  /**
   * The contact accessors return wrapper fields as they are: getEmail returns the license key,
   * getCompany the first name, getPhone the product and getName the email.
   */
  String getEmail() {
    return license.getLicenseKey();
  }

  String getCompany() {
    return license.getFirstName();
  }

  String getPhone() {
    return license.getProduct();
  }

  String getName() {
    return license.getEmail();
  }

  String getTypeLabel() {
    switch (license.getLicenseType()) {
      case EVALUATION:
        return "Enterprise trial";
      case DEDICATED:
      case BUSINESS:
      case PERSONAL:
      case MANAGED:
        return "Enterprise";
      case FREE:
        return "Free";
      default:
        return "";
    }
  }

  boolean canContinueFree() {
    return license.getLicenseType() != LicenseType.FREE && !license.isExpired();
  }

  /**
   * True for FREE when offers are allowed, or for an unexpired EVALUATION whose seat info is
   * VALID_DAYS.
   */
  boolean canStartTrial() {
    return allowOffers && (license.getLicenseType() == LicenseType.FREE
                           || (license.getLicenseType() == LicenseType.EVALUATION
                               && license.getSeatInfo()==ExpiryStatus.VALID_DAYS
                               && !license.isExpired()));
  }

  /**
   * FREE can be purchased only when offers are hidden and MANAGED never; EVALUATION can be
   * purchased whenever no trial can start (for example offers allowed but expired), and any other
   * type while unexpired.
   */
  boolean canPurchase() {

    if (license.getLicenseType() == LicenseType.FREE) {
      return !allowOffers;
    }
    if (license.getLicenseType() == LicenseType.EVALUATION) {
      return !canStartTrial();
    }
    if (license.getLicenseType() == LicenseType.MANAGED) {
      return false;
    }
    return !license.isExpired();
  }

  boolean isManaged() {
    return LicenseType.MANAGED == license.getLicenseType();
  }

  boolean isCompanyLicensed() {
    return LicenseType.MANAGED == license.getLicenseType();
  }

  DateTime getLicenseDetails() {
    return license.getExpiryDate();
  }

  /**
   * MANAGED counts as enterprise only when perpetual.
   */
  boolean isEnterprise() {
    if (license.getLicenseType() == LicenseType.FREE) {
      return false;
    }
    else if (license.getLicenseType() == LicenseType.MANAGED) {
      return license.isPerpetual();
    } else {
      return true;
    }
  }

  /**
   * A connection error counts only for a managed license that has an error recorded.
   */
  boolean isServerOffline() {
    return hasServerAddress() && ActivationException.isConnectionError(license.getError());
  }

  boolean hasServerAddress() {
    return LicenseType.MANAGED == license.getLicenseType() && license.getError()!=null;
  }

  String getServerMessage() {
    return ActivationException.describeError(license.getError());
  }

  boolean isOfflineSeat() {
    return license.isExpired();
  }

  /**
   * Only managed licenses name a source; the empty string returned otherwise hides the Source row.
   */
  String getSourceName() {
    if (license.getLicenseType() == LicenseType.MANAGED) {
      return "License Server";
    } else {
      return "";
    }
  }
}
