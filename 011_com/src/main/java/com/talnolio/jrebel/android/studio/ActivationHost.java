package com.talnolio.jrebel.android.studio;

import java.nio.file.Path;

/**
 * What the licence pages ask of the dialog that holds them: the activations and links.
 */
public interface ActivationHost extends ActivationHandler {

    void activate(ActivationData data, ErrorCallback callback);

    void activateWithLicenseFile(Path file, ErrorCallback callback);

    void activateWithLicenseServer(LicenseServerConf conf, ErrorCallback callback);

    void goOnline(ErrorCallback callback);

    void goOffline(int days, ErrorCallback callback);

    boolean allowsOffers();

    boolean isTrialAllowed();

    void updateLayout();

    void openUrl(String url);

    void enterLicense();

    void dismiss();
}
