package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.license.LicenseWrapper;

/**
 * The metrics property of the license's start.
 */
class ValidFromProperties implements PropertiesContributor {
  private final LicenseWrapper license;

  ValidFromProperties(LicenseWrapper license) {
    this.license = license;
  }

  @Override
  public void accept(EventProperties.Builder builder) {
    builder.putProperty("License valid from", PropertyValue2.ofString(MetricsUtil.toStringValue(license.getIssueDate())));
  }
}
