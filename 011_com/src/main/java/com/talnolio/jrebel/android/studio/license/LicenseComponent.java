package com.talnolio.jrebel.android.studio.license;

import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.ActivationData;
import com.talnolio.jrebel.android.studio.LicenseServerConf;
import com.zt.jrebel.android.license.ActivationConfigurationStorage;
import com.zt.jrebel.android.license.LicenseManager;
import com.zt.jrebel.android.license.server.StartupLicenseServerInitializer;
import com.zt.jrebel.android.license.ui.Activator;

import java.nio.file.Path;

public class LicenseComponent {

    private final LicenseManager licenseManager;
    private final Activator<Path> fileActivator;
    private final Activator<ActivationData> signupActivator;
    private final Activator<ActivationData> localFreeActivator;
    private final Activator<LicenseServerConf> licenseServerActivator;
    private final StartupLicenseServerInitializer startupLicenseServerInitializer;
    private final Activator<Void> goOnlineActivator;
    private final Activator<Integer> goOfflineActivator;
    private final ActivationConfigurationStorage activationConfigurationStorage;
    private final String userRandomId;

    public LicenseComponent(LicenseManager licenseManager, Activator<Path> fileActivator, Activator<ActivationData> signupActivator, Activator<ActivationData> localFreeActivator,
                            Activator<LicenseServerConf> licenseServerActivator, StartupLicenseServerInitializer startupLicenseServerInitializer,
                            Activator<Void> goOnlineActivator, Activator<Integer> goOfflineActivator, ActivationConfigurationStorage activationConfigurationStorage,
                            String userRandomId) {
        this.licenseManager = licenseManager;
        this.fileActivator = fileActivator;
        this.signupActivator = signupActivator;
        this.localFreeActivator = localFreeActivator;
        this.licenseServerActivator = licenseServerActivator;
        this.startupLicenseServerInitializer = startupLicenseServerInitializer;
        this.goOnlineActivator = goOnlineActivator;
        this.goOfflineActivator = goOfflineActivator;
        this.activationConfigurationStorage = activationConfigurationStorage;
        this.userRandomId = userRandomId;
    }

    public static LicenseManager getLicenseManager() {
        return getInstance().licenseManager;
    }

    public static Activator<Path> getFileActivator() {
        return getInstance().fileActivator;
    }

    public static Activator<ActivationData> getSignupActivator() {
        return getInstance().signupActivator;
    }

    public static Activator<ActivationData> getLocalFreeActivator() {
        return getInstance().localFreeActivator;
    }

    public static Activator<LicenseServerConf> getLicenseServerActivator() {
        return getInstance().licenseServerActivator;
    }

    public static StartupLicenseServerInitializer getStartupLicenseServerInitializer() {
        return getInstance().startupLicenseServerInitializer;
    }

    public static Activator<Void> getGoOnlineActivator() {
        return getInstance().goOnlineActivator;
    }

    public static Activator<Integer> getGoOfflineActivator() {
        return getInstance().goOfflineActivator;
    }

    public static ActivationConfigurationStorage getActivationConfigurationStorage() {
        return getInstance().activationConfigurationStorage;
    }

    private static LicenseComponent getInstance() {
        return JRebelApplicationComponent.getLicenseComponent();
    }

    public String getUserRandomId() {
        return userRandomId;
    }
}
