package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.ClassNameMapper;
import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.License;
import com.talnolio.jrebel.android.LicenseConverter;
import com.talnolio.jrebel.android.LicenseData;
import com.talnolio.jrebel.android.LicenseProduct;
import com.talnolio.jrebel.android.LicenseType;
import com.talnolio.licensing.UserLicense;
import com.zt.jrebel.android.license.LicenseException;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts license data from binary into its model.
 *
 */
public class LicenseParser {

    private static final DateTime PRIVATE_BETA_CUTOFF = new DateTime(2015, 9, 10, 0, 0);

    private static final Logger LOG = LoggerFactory.getLogger(LicenseParser.class);

    /**
     * Calls LicenseReader to retrieve the byte[] data from the serialized form,
     * and then LicenseDataParser to parse it. This may throw various
     * exceptions, please refer to the documentation for those classes.
     *
     * @see LicenseReader
     * @see LicenseDataParser
     *
     * @param licenseData byte array of the license
     * @return the license object
     * @throws Exception if anything goes wrong (this might indicate a corrupt
     *                   license or an unlucky error!)
     */
    public static License parse(byte[] licenseData) throws Exception {
        UserLicense license = ClassNameMapper.readUserLicense(licenseData);

        LicenseData details = LicenseConverter.convert(license.getLicense());

        LicenseProduct product = LicenseProduct.getByName(details.product);
        if (!LicenseProduct.JREBEL_ANDROID.equals(product)) {
            throw new IllegalArgumentException("Expected license of " + LicenseProduct.JREBEL_ANDROID.getDisplayName() + " instead of " + product.getDisplayName());
        }

        if (!SignatureVerifier.verifyLicense(license, details)) {
            throw new LicenseException("License verification failed.");
        }

        License l = toLicenseInfo(details);
        LOG.debug("Read and verified the license.");
        return l;
    }

    static License toLicenseInfo(LicenseData details) throws IOException {
        LicenseType type = null;
        if (details.type != null) {
            type = LicenseType.valueOf(details.type.toUpperCase(Locale.ENGLISH));
        }

        License info = new License();
        copyNames(details, info);
        info.organization = details.organization;
        info.email = details.email;
        info.type = type;
        info.orderId = details.orderId;
        info.uid = details.uid;
        info.zeroId = details.zeroId;

        String seats = details.seats;
        try {
            if (seats == null) {
                // no seat count given means a single seat
                seats = "1";
            }
            info.seats = Integer.valueOf(seats);
        } catch (NumberFormatException e) {
            throw new LicenseException("Invalid seats number");
        }

        DateTime validUntil = toDate(details.validUntil);
        if (LicenseType.EVALUATION.equals(type)) {
            info.expiryStatus = resolveLicenseType(details, type, validUntil);
        }

        final DateTime validFrom;
        if (ExpiryStatus.VALID_DAYS.equals(info.expiryStatus)) {
            if (details.validDays == null) {
                throw new LicenseException("Missing valid days.");
            }

            info.validDays = details.validDays;
        } else {
            validFrom = toDate(details.validFrom);
            info.validFrom = validFrom;
            info.validUntil = validUntil;
            info.validDays = details.validDays;
        }

        return info;
    }

    private static ExpiryStatus resolveLicenseType(LicenseData details, LicenseType type, DateTime validUntil) {
        if (type != LicenseType.EVALUATION) return null;

        if (details.validDays != null) {
            return ExpiryStatus.VALID_DAYS;
        } else if (validUntil != null && validUntil.isAfter(PRIVATE_BETA_CUTOFF)) {
            return ExpiryStatus.FIXED_DATE;
        } else {
            return ExpiryStatus.LEGACY;
        }
    }

    private static void copyNames(LicenseData details, License l) {
        if (details.firstName != null || details.lastName != null) {
            l.firstName = details.firstName;
            l.lastName = details.lastName;
            return;
        }

        if (details.name == null) {
            return;
        }

        String name = details.name;
        int divider = name.indexOf(' ');

        // single name, first or last - dunno...
        if (divider == -1) {
            l.firstName = name;
        } else {
            l.firstName = name.substring(0, divider);
            l.lastName = name.substring(divider+1);
        }
    }

    private static DateTime toDate(Date d) {
        return (d != null ? new DateTime(d) : null);
    }

}
