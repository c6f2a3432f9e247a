package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

/**
 * The metrics properties of the license's user.
 */
public class UserProperties implements PropertiesContributor {
  private final LicenseWrapper license;

  public UserProperties(LicenseWrapper license) {
    this.license = license;
  }

  @Override
  public void accept(EventProperties.Builder builder) {
    builder.putProperty("$email", PropertyValue2.ofString(license.getEmail()));
    builder.putProperty("$first_name", PropertyValue2.ofString(license.getFirstName()));
    builder.putProperty("$last_name", PropertyValue2.ofString(license.getLastName()));
    builder.putProperty("Organization", PropertyValue2.ofString(license.getOrganization()));
    builder.putProperty("License type", PropertyValue2.ofString(String.valueOf(license.getLicenseType())));
  }
}
