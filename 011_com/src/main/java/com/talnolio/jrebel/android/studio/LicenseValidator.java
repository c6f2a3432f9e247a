package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.License;
import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.LicenseException;
import com.zt.jrebel.android.license.LicenseExpiredException;

import java.io.IOException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether the license is valid.
 */
public class LicenseValidator {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidator.class);

    /**
     *
     * @param trialStorage settings to extract trial/eval data from
     * @param license license object to perform validation on
     * @param now current time
     * @throws LicenseException when license is not valid
     * @throws LicenseExpiredException when the license has expired
     */
    public static void validate(TrialStorage trialStorage, License license, DateTime now) throws IOException {
        checkRequiredFields(license);
        if (license.type == LicenseType.EVALUATION && license.expiryStatus == ExpiryStatus.VALID_DAYS) {
            TrialRecord lastRecord = trialStorage.getRecord(license.validDays);
            checkValidityPeriod(lastRecord.start, lastRecord.start.plusDays(license.validDays), now);
        } else {
            checkValidityPeriod(license.validFrom, license.validUntil, now);
        }

        LOG.debug("License validation passed.");
    }

    private static void checkRequiredFields(License license) {
        if (license.firstName == null) {
            throw new LicenseException("Missing first name.");
        }
        if (license.lastName == null) {
            throw new LicenseException("Missing last name.");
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
    }

    private static void checkValidityPeriod(DateTime validFrom, DateTime validUntil, DateTime now) {
        if (validFrom == null) {
            throw new LicenseException("Missing valid from.");
        } else if (validUntil == null) {
            throw new LicenseException("Missing valid until.");
        }

        if (now.compareTo(validFrom) < 0) {
            throw new LicenseException("License is not valid yet.");
        }
        if (now.compareTo(validUntil) > 0) {
            throw new LicenseExpiredException("License has expired.");
        }
    }

}
