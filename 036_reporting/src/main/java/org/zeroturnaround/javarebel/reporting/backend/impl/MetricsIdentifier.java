/*
 * Decides from license info whether the user's email may serve as the metrics distinct id. When it
 * may, it stores a SHA-256 hash of the normalised email under DISTINCT_ID_KEY. The decision is
 * made once, in the constructor, and held as a DistinctIdState. useHashDistinctIdIfAvailable
 * writes the hash only in the OK state. isUsingHashDistinctId only checks whether some hash is
 * already stored.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.ILicensing;

public class MetricsIdentifier {

    private final ILicensing.SDKLicenseInfo info;
    public static final String DISTINCT_ID_KEY = "email_distinct_id";
    private final DistinctIdState distinctIdState;
    private final Preferences preferences;

    public MetricsIdentifier(ILicensing.SDKLicenseInfo info, Preferences preferences) {
        this.info = info;
        this.preferences = preferences;
        distinctIdState = findResponse(info);
    }

    public void saveDistinctId() {
        preferences.putBytes(DISTINCT_ID_KEY, encodeEmail(info.getEMail()));
    }

    public static boolean isUsingHashDistinctId(Preferences preferences) {
        return preferences.getBytes(DISTINCT_ID_KEY) != null;
    }

    /**
     * Only OK allows the email. Each state carries a readable reason, which getMessage returns.
     */
    private enum DistinctIdState {
        OK("OK", true), REMOTING_LICENSE("remoting license", false), NO_LICENSE("no license", false), MULTISEAT("multiseat license", false), LICENSE_SERVER("license server", false), OTHER("other", false);

        private final String msg;
        private final boolean shouldUseEmail;

        private DistinctIdState(String msg, boolean shouldUseEmail) {
            this.msg = msg;
            this.shouldUseEmail = shouldUseEmail;
        }

        private String getMessage() {
            return msg;
        }

        private boolean shouldUseEmailAsDistinctId() {
            return shouldUseEmail;
        }

    }

    private byte[] encodeEmail(String email) {
        String data = email.trim().toLowerCase(Locale.US) + ";EMAIL_HASH_SALT_PLACEHOLDER";
        try {
            return MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The checks run in order, and the first match wins. For example, a valid file license with 5
     * seats gives MULTISEAT even when an email is present. A valid single-seat license without an
     * email gives LICENSE_SERVER only if its source is a server, and OTHER otherwise.
     */
    private DistinctIdState findResponse(ILicensing.SDKLicenseInfo info) {
        if (info == null || !info.isValid()) {
            return DistinctIdState.NO_LICENSE;
        } else if (info.isLicenseSourceRemoting()) {
            return DistinctIdState.REMOTING_LICENSE;
        } else if (!isSingleSeat(info)) {
            return DistinctIdState.MULTISEAT;
        } else if (info.getEMail() == null) {
            if (info.isLicenseSourceServer()) {
                return DistinctIdState.LICENSE_SERVER;
            }
            return DistinctIdState.OTHER;
        } else {
            return DistinctIdState.OK;
        }
    }

    /**
     * Any license not sourced from a file counts as single-seat. A file license is single-seat
     * only when its seats are limited and the count is exactly 1.
     */
    private boolean isSingleSeat(ILicensing.SDKLicenseInfo info) {
        if (!info.isLicenseSourceFile()) {
            return true;
        } else if (info.areSeatsUnlimited()) {
            return false;
        } else {
            return info.getNumberOfSeats() == 1;
        }
    }


    private boolean shouldUseEmailAsDistinctId() {
        return distinctIdState.shouldUseEmailAsDistinctId();
    }


    /**
     * Returns true only when the hash has been written.
     */
    public boolean useHashDistinctIdIfAvailable() {
        if (shouldUseEmailAsDistinctId()) {
            saveDistinctId();
            return true;
        }
        return false;
    }

    String getMessage() {
        return distinctIdState.getMessage();
    }

}
