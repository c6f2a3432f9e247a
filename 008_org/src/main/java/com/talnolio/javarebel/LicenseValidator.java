package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * Checks that a licence read from its source may be used now.
 */
public final class LicenseValidator {

  public void check(License license) throws LicensingException {
    if (license.getType() == LicenseType.UNLICENSED) {
      throw new LicensingException("No valid license found.");
    }
    Calendar now = Calendar.getInstance();
    if (license.getStart() != null && now.before(license.getStart())) {
      throw new LicensingException("License is not valid yet.");
    }
    if (license.isExpired()) {
      throw new LicensingException(license.getType() == LicenseType.EVALUATION ? "Trial License expired." : "License expired.");
    }
  }
}
