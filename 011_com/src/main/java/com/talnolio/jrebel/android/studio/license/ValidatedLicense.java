/*
 * Pairs a possibly null license with the exception from obtaining it, and answers whether the
 * license is usable right now. isValid requires no stored error, a non-null license, and a
 * successful validation against the current date; validation exceptions are swallowed into false.
 * isFileMissing and rethrowError let callers tell a missing file from other failures and surface
 * the stored error.
 */
package com.talnolio.jrebel.android.studio.license;

import com.talnolio.jrebel.android.License;
import com.talnolio.jrebel.android.LicenseValidator;
import com.talnolio.jrebel.android.DateStamp;

import java.io.FileNotFoundException;

/**
 * Wrapper to hold a license and validation error
 */
public class ValidatedLicense {
    private final License license;
    private final Exception error;


    public ValidatedLicense(License license, Exception error) {
        this.license = license;
        this.error = error;
    }

    public boolean isValid() {
        if (error != null) {
            return false;
        }
        if (license == null) {
            return false;
        }
        try {
            // Validation runs again on each call against the current date, so the same instance
            // can become invalid later.
            LicenseValidator.validate(license, DateStamp.now());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isFileMissing() {
        // Also true for subclasses of FileNotFoundException; it is false when there is no error.
        return error instanceof FileNotFoundException;
    }

    public License getLicense() {
        return license;
    }

    public void rethrowError() throws Exception {
        if (error != null) {
            // Does nothing when no error was recorded, even if the license is null.
            throw error;
        }
    }
}
