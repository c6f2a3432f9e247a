/*
 * Immutable holder for the license manager, the startup license-server initializer, the activation
 * configuration storage, a user id string and one activator for each activation input: a file, a
 * signup form, license server details, a Void activator named for going online and an Integer
 * activator named for going offline. The static getters don't keep a reference. Each call asks the
 * application component for the current instance and reads one field, so actions can reach license
 * state from anywhere without wiring.
 */
package com.talnolio.jrebel.android.studio.license;

import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.talnolio.jrebel.android.studio.SignupForm;
import com.talnolio.jrebel.android.studio.LicenseServerInfo;
import com.zt.jrebel.android.license.ActivationConfigurationStorage;
import com.zt.jrebel.android.license.LicenseManager;
import com.zt.jrebel.android.license.server.StartupLicenseServerInitializer;
import com.zt.jrebel.android.license.ui.Activator;

import java.io.File;

public class LicenseComponent {

  private final LicenseManager licenseManager;
  private final Activator<File> fileActivator;
  private final Activator<SignupForm> signupActivator;
  private final Activator<LicenseServerInfo> licenseServerActivator;
  private final StartupLicenseServerInitializer startupLicenseServerInitializer;
  private final Activator<Void> goOnlineActivator;
  private final Activator<Integer> goOfflineActivator;
  private final ActivationConfigurationStorage activationConfigurationStorage;
  private final String userRandomId;

  /**
   * All fields are assigned once here and never changed, so a given instance always returns the
   * same collaborators.
   */
  public LicenseComponent(LicenseManager licenseManager,
                          Activator<File> fileActivator,
                          Activator<SignupForm> signupActivator,
                          Activator<LicenseServerInfo> licenseServerActivator,
                          StartupLicenseServerInitializer startupLicenseServerInitializer,
                          Activator<Void> goOnlineActivator,
                          Activator<Integer> goOfflineActivator,
                          ActivationConfigurationStorage activationConfigurationStorage,
                          String userRandomId) {
    this.licenseManager = licenseManager;
    this.fileActivator = fileActivator;
    this.signupActivator = signupActivator;
    this.licenseServerActivator = licenseServerActivator;
    this.startupLicenseServerInitializer = startupLicenseServerInitializer;
    this.goOnlineActivator = goOnlineActivator;
    this.goOfflineActivator = goOfflineActivator;
    this.activationConfigurationStorage = activationConfigurationStorage;
    this.userRandomId = userRandomId;
  }

  /**
   * The only instance getter; the user id can't be reached through the static lookup and needs a
   * reference to the component.
   */
  public String getUserRandomId() {
    return userRandomId;
  }

  public static LicenseManager getLicenseManager() {
    return getInstance().licenseManager;
  }

  public static Activator<File> getFileActivator() {
    return getInstance().fileActivator;
  }

  public static Activator<SignupForm> getSignupActivator() {
    return getInstance().signupActivator;
  }

  public static Activator<LicenseServerInfo> getLicenseServerActivator() {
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

  /**
   * Resolved on every call rather than cached. If the application component returns null, for
   * example before it has built the instance, every static getter throws NullPointerException.
   */
  private static LicenseComponent getInstance() {
    return JRebelApplicationComponent.getLicenseComponent();
  }
}
