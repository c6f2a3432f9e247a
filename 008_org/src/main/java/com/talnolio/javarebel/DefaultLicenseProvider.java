package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.LicensingConf;

import java.io.File;

import org.zeroturnaround.javarebel.Licensing;

/**
 * The licence in use: a seat from the licence server when that is the preferred licence (rebel.preferred.license=1 and
 * rebel.license.url set), else the licence file.
 */
public final class DefaultLicenseProvider implements LicenseProvider {

  private final File licenseFile;

  public DefaultLicenseProvider(File licenseFile) {
    this.licenseFile = licenseFile;
  }

  @Override
  public License load() throws LicensingException {
    if (LicensingConf.getPreferredLicense() == 1 && LicensingConf.getLicenseUrl() != null) {
      try {
        OfflineLease lease = LeaseManager.getInstance().refreshLease();
        return lease == null ? null : LicenseFactory.createServerLicense(lease);
      } catch (Licensing.ActivationException e) {
        throw new LicensingException(e.getErrorMessage() != null ? e.getErrorMessage() : new org.zeroturnaround.javarebel.LicensingMessage(e.getMessage()), e);
      }
    }
    return (licenseFile == null ? new FileLicenseSource() : new FileLicenseSource(licenseFile.getPath())).load();
  }
}
