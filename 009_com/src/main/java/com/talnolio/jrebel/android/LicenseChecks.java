package com.talnolio.jrebel.android;

import com.zt.jrebel.android.license.LicenseException;
import com.zt.jrebel.android.license.LicenseExpiredException;

import org.joda.time.DateTime;

/**
 * Checks that a license has its fields and is valid at the given time.
 */
public final class LicenseChecks {

    public static void verify(License license, DateTime now) {
        if (license.firstName == null) {
            throw new LicenseException("Missing first name.");
        }
        if (license.email == null) {
            throw new LicenseException("Missing e-mail.");
        }
        if (license.type == null) {
            throw new LicenseException("Missing license type.");
        }
        if (license.uid == null) {
            throw new LicenseException("Missing Id.");
        }
        if (license.validFrom == null) {
            throw new LicenseException("Missing valid from.");
        }
        if (license.validUntil == null) {
            throw new LicenseException("Missing valid until.");
        }
        if (now.isBefore(license.validFrom)) {
            throw new LicenseException("License is not valid yet.");
        }
        if (now.isAfter(license.validUntil)) {
            throw new LicenseExpiredException("License has expired.");
        }
    }
}
