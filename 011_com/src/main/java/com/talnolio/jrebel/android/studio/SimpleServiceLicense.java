package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.LicenseType;

import java.util.List;

/**
 * The license the service is started with: whose it is, its edition and its features.
 */
class SimpleServiceLicense extends ServiceLicense {

  private final String name;
  private final LicenseType edition;
  private final List<String> features;

  SimpleServiceLicense(String name, LicenseType edition, List<String> features) {
    this.name = name;
    this.edition = edition;
    this.features = features;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public LicenseType getEdition() {
    return edition;
  }

  @Override
  public List<String> getFeatures() {
    return features;
  }
}
