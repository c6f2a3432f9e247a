/*
 * Contract for a manager of LicenseWrapper entries. It tracks which licenses are present and which
 * one is selected, checks them for validity and renewal, reports online and server activation
 * state, and notifies registered change listeners. checkLicense and isLicenseRenewable may throw
 * IOException.
 */
package com.zt.jrebel.android.license;

import com.talnolio.jrebel.android.studio.ActivationStatus;
import com.talnolio.jrebel.android.studio.LicenseChangeListener2;

import java.io.IOException;

public interface LicenseManager {
    boolean isActive();

    boolean checkLicense() throws IOException;

    void addLicense(LicenseWrapper wrapper);

    void removeLicense(LicenseWrapper wrapper);

    void selectLicense(LicenseWrapper wrapper);

    void deselectLicense(LicenseWrapper wrapper);

    LicenseWrapper getSelectedLicense();

    LicenseWrapper getDefaultLicense();

    void addListener(LicenseChangeListener2 licenseChangeListener);

    void removeListener(LicenseChangeListener2 licenseChangeListener);

    boolean isLicenseValid(LicenseWrapper toDelete);

    boolean isLicenseRenewable(LicenseWrapper wrapper) throws IOException;

    boolean isOnline();

    ActivationStatus getServerStatus();
}
