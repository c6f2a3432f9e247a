/*
 * Turns a license wrapper and the license server configuration into the name, edition and features
 * the service is launched with.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.execution.ExecutionException;
import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.LicenseWrapper;

import java.util.Collections;
import java.util.List;

public abstract class ServiceLicense {
  public abstract String getName();

  public abstract LicenseType getEdition();

  public abstract List<String> getFeatures();

  public static ServiceLicense create(LicenseWrapper license, LicenseServerConf licenseServerConf) throws ExecutionException {
    if (license.isTrial()) {
      // A trial that has not expired runs as FREE, and one that has expired keeps the wrapper's
      // type; missing features become an empty list.
      LicenseType licenseType = license.isExpired() ? license.getLicenseType() : LicenseType.FREE;
      List<String> features = (license.getFeatures() != null ? license.getFeatures() : Collections.emptyList());
      return new SimpleServiceLicense(license.getLicenseKey(), licenseType, features);
    }

    // Non-trial licenses need a license server: its user email becomes the name, with FREE edition
    // and no features.
    if (!licenseServerConf.isUsingLicenseServer()) {
      throw new ExecutionException("License Server not configured but trying to run with temporary free!");
    }

    return new SimpleServiceLicense(licenseServerConf.getUserEmail(), LicenseType.FREE, Collections.emptyList());
  }
}
