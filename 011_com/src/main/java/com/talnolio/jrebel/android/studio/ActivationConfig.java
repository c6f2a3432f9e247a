package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

/**
 * The licence a run starts the service with, and the licence server settings (the user's e-mail) it was activated by.
 */
public class ActivationConfig {
  private final LicenseWrapper license;
  private final LicenseServerConf licenseServerConf;

  ActivationConfig(LicenseWrapper license, LicenseServerConf licenseServerConf) {
    this.license = license;
    this.licenseServerConf = licenseServerConf;
  }

  public static ActivationConfig create(LicenseWrapper license, LicenseServerConf licenseServerConf) {
    return new ActivationConfig(license, licenseServerConf == null ? LicenseServerConf.empty() : licenseServerConf);
  }

  public LicenseWrapper getLicense() {
    return license;
  }

  public LicenseServerConf getLicenseServerConf() {
    return licenseServerConf;
  }
}
