package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.LicenseWrapper;

import org.joda.time.DateTime;

/**
 * A summary of a wrapped license.
 */
public class LicenseSummary {
    private final LicenseWrapper license;
    /**
     * Read only by canStartTrial.
     */
    private final boolean showFreeOption;

    /**
     * Create a summary for the provided license data.
     * @param license the license wrapper
     */
    LicenseSummary(LicenseWrapper license, boolean showFreeOption) {
        this.license = license;
        this.showFreeOption = showFreeOption;
    }

    /**
     * Returns a product label.
     * @return a product label
     */
    String getProductLabel() {
        // Returns an HTML fragment for the panel title. EVALUATION is the trial. Types not listed
        // give an empty label.
        switch (license.getLicenseType()) {
            case EVALUATION:
                return "<b>JRebel for Android Enterprise</b> (trial)";
            case FREE:
                return "<b>JRebel for Android Free</b>";
            case PERSONAL:
            case BUSINESS:
            case DEDICATED:
            case MANAGED:
                return "<b>JRebel for Android Enterprise</b>";
            default:
                return "";
        }
    }

    /**
     * Checks if license type is paid.
     * @return true if paid
     */
    boolean isPaid() {
        // Only PERSONAL and BUSINESS count as paid. DEDICATED, MANAGED and EVALUATION do not.
        switch (license.getLicenseType()) {
            case PERSONAL:
            case BUSINESS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if license has an expiry data.
     * @return true if an expiry date exists
     */
    boolean hasExpiry() {
        // Also true for EVALUATION and DEDICATED. Only FREE and MANAGED have no expiry shown.
        return license.getLicenseType() != LicenseType.FREE &&
                license.getLicenseType() != LicenseType.MANAGED;
    }

    /**
     * Returns the expiration date.
     * @return the expiration date
     */
    DateTime getExpiration() {
        return license.getExpiryDate();
    }

    /**
     * Checks if a user can start an evaluation license.
     * @return true if a trial can be started
     */
    boolean canStartTrial() {
        // A trial can start only from a FREE license, and only when showFreeOption was given as
        // true.
        return license.getLicenseType() == LicenseType.FREE && showFreeOption;
    }

    String getFirstName() {
        return license.getLastName();
    }

    String getLastName() {
        return license.getOrganization();
    }

    String getCompany() {
        return license.getFirstName();
    }

    String getEmail() {
        return license.getLicenseKey();
    }

    String getPhone() {
        return license.getProduct();
    }
}
