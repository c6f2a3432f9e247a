package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

/**
 * What the activation dialogs show: the selected license, the licenses it was resolved from and the license server's
 * configuration.
 */
public class ActivationStatus {

    private final LicenseWrapper license;
    private final LicenseWrapper serverLicense;
    private final LicenseWrapper defaultLicense;
    private final LicenseServerConf serverConf;
    private final LicenseSource source;
    private final boolean trialExpired;

    public ActivationStatus(LicenseWrapper license, LicenseWrapper serverLicense, LicenseWrapper defaultLicense,
                            LicenseServerConf serverConf, LicenseSource source, boolean trialExpired) {
        this.license = license;
        this.serverLicense = serverLicense;
        this.defaultLicense = defaultLicense;
        this.serverConf = serverConf;
        this.source = source;
        this.trialExpired = trialExpired;
    }

    /** The selected license; a trial is offered only while this machine's trial is not used up. */
    LicenseStatus getLicenseStatus() {
        return new LicenseStatus(license, !trialExpired);
    }

    ResolvedLicense getResolvedLicense() {
        return new ResolvedLicense(license, serverLicense, defaultLicense, source, serverConf.isUsingLicenseServer());
    }
}
