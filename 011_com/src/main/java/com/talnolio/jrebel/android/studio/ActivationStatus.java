package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.license.ui.ActivationException;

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
    private final Options options = new Options();
    private ActivationException error;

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

    /** The error of the last activation that the pages show, or null. */
    public ActivationException getMessage() {
        return error;
    }

    public void setMessage(ActivationException error) {
        this.error = error;
    }

    /** How the pages lay out their options. */
    public Options getOptions() {
        return options;
    }

    /** The selected license as the upgrade page shows it. */
    LicenseSummary getLicense() {
        return new LicenseSummary(license, !trialExpired);
    }

    ResolvedLicense getResolvedLicense() {
        return new ResolvedLicense(license, serverLicense, defaultLicense, source, serverConf.isUsingLicenseServer());
    }

    public static class Options {
        private boolean expanded;

        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }
}
