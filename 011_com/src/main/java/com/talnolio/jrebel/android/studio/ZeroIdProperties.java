package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

/**
 * The metrics property of the license key.
 */
public class ZeroIdProperties implements PropertiesContributor {
  private final LicenseWrapper license;

  public ZeroIdProperties(LicenseWrapper license) {
    this.license = license;
  }

  @Override
  public void accept(EventProperties.Builder builder) {
    builder.putProperty("License key", PropertyValue2.ofString(license.getLicenseKey()));
  }
}
