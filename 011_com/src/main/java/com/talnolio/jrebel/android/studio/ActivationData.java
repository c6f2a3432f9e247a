package com.talnolio.jrebel.android.studio;

/**
 * What an activation dialog submits: whether a trial is asked for, and the fields of the form.
 */
public class ActivationData {

    public final boolean trial;
    public final String activationUrl;
    public final String userEmail;
    public final String licenseType;
    public final String licensee;
    public final String serverUrl;

    public ActivationData(boolean trial, String activationUrl, String userEmail, String licenseType, String licensee, String serverUrl) {
        this.trial = trial;
        this.activationUrl = activationUrl;
        this.userEmail = userEmail;
        this.licenseType = licenseType;
        this.licensee = licensee;
        this.serverUrl = serverUrl;
    }

    public ActivationData(String activationUrl, String userEmail, String licenseType, String licensee, String serverUrl) {
        this(false, activationUrl, userEmail, licenseType, licensee, serverUrl);
    }
}
