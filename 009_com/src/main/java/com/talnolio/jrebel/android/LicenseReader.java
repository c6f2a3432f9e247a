/*
 * Turns serialized license bytes into a License. It deserializes the user license, converts its
 * payload to LicenseData, rejects any product other than the expected one, and rejects data that
 * fails verification. It then copies the name, organization, e-mail and type and works out the
 * validity window, which for day-count evaluation licenses starts at the context's current time.
 */
package com.talnolio.jrebel.android;

import com.talnolio.licensing.UserLicense;
import com.zt.jrebel.android.license.LicenseException;

import java.io.IOException;
import java.util.Date;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a license from its serialized bytes and verifies it.
 */
public class LicenseReader {
    /**
     * Evaluation licenses with a fixed expiry before this instant are marked LEGACY.
     */
    private static final DateTime cutoffDate = new DateTime(2015, 9, 10, 0, 0);
    private static final Logger log = LoggerFactory.getLogger(LicenseReader.class);

    public static License readLicense(byte[] data, LicenseContext context) throws IOException, ClassNotFoundException {
        UserLicense userLicense = ClassNameMapper.readUserLicense(data);
        LicenseData licenseData = LicenseConverter.convert(userLicense.getLicense());
        LicenseProduct licenseProduct = LicenseProduct.getByName(licenseData.product);

        // Checked before verification, so a license for another product fails with
        // IllegalArgumentException rather than LicenseException.
        if (!LicenseProduct.JREBEL_ANDROID.equals(licenseProduct)) {
            throw new IllegalArgumentException("Expected license of " + LicenseProduct.JREBEL_ANDROID.displayName
                    + " instead of " + licenseProduct.displayName);
        }

        if (!ClassNameMapper.verify(userLicense, licenseData)) {
            throw new LicenseException("License verification failed.");
        }

        LicenseType licenseType = null;
        if (licenseData.type != null) {
            // Upper-cased to match the enum constant names; an unknown type makes valueOf throw
            // IllegalArgumentException.
            licenseType = LicenseType.valueOf(licenseData.type.toUpperCase());
        }

        License license = new License();
        // Separate first and last names win; otherwise the full name is split at its first space,
        // e.g. "A B C" gives first "A" and last "B C", and a name with no space fills only the
        // first name.
        if (licenseData.firstName != null || licenseData.lastName != null) {
            license.firstName = licenseData.firstName;
            license.lastName = licenseData.lastName;
        } else if (licenseData.name != null) {
            String name = licenseData.name;
            int index = name.indexOf(' ');
            if (index == -1) {
                license.firstName = name;
            } else {
                license.firstName = name.substring(0, index);
                license.lastName = name.substring(index + 1);
            }
        }

        license.organization = licenseData.organization;
        license.email = licenseData.email;
        license.type = licenseType;

        String orderId = licenseData.orderId;
        String uid = licenseData.uid;

        DateTime expiryDate = toDateTime(licenseData.validUntil);

        // Only evaluation licenses get an expiry status: VALID_DAYS when a day count is present,
        // LEGACY when the fixed expiry is before the cutoff, FIXED_DATE otherwise; other types
        // keep the License default.
        if (licenseType == LicenseType.EVALUATION) {
            ExpiryStatus expiryStatus;

            if (licenseType != LicenseType.EVALUATION) {
                expiryStatus = null;
            } else if (licenseData.validDays != null) {
                expiryStatus = ExpiryStatus.VALID_DAYS;
            } else if (expiryDate != null && expiryDate.isBefore(cutoffDate)) {
                expiryStatus = ExpiryStatus.LEGACY;
            } else {
                expiryStatus = ExpiryStatus.FIXED_DATE;
            }
            license.expiryStatus = expiryStatus;
        }

        // Each read of a VALID_DAYS license starts its window at the context's current time, e.g.
        // validDays 30 gives validUntil 30 days after that time; every other license uses the
        // stored dates, either of which may be null.
        if (license.expiryStatus == ExpiryStatus.VALID_DAYS) {
            if (licenseData.validDays == null) {
                throw new LicenseException("Missing valid days.");
            }
            license.validFrom = context.currentTime().dateTime;
            license.validUntil = license.validFrom.plusDays(licenseData.validDays);
        } else {
            license.validFrom = toDateTime(licenseData.validFrom);
            license.validUntil = expiryDate;
        }

        license.uid = uid;

        log.debug("Read and verified the license.");
        return license;
    }

    /**
     * Keeps missing dates as null instead of converting them.
     */
    private static DateTime toDateTime(Date date) {
        if (date == null) {
            return null;
        }
        return new DateTime(date);
    }

}
