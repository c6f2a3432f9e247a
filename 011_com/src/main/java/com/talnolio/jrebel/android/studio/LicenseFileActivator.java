package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.ExpiryStatus;
import com.talnolio.jrebel.android.License;
import com.talnolio.jrebel.android.LicenseType;
import com.zt.jrebel.android.license.LicenseManager;
import com.zt.jrebel.android.license.LicenseWrapper;
import com.zt.jrebel.android.license.ui.ActivationException;
import com.zt.jrebel.android.license.ui.Activator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates with a license file: the license is read and its signature checked ({@link LicenseParser}), its validity
 * checked ({@link LicenseValidator}); then it is copied to the license file of the JRebel for Android home (where the
 * service reads it) and selected. A file that fails is refused with the reason.
 */
public class LicenseFileActivator implements Activator<Path> {

  private static final Logger LOG = LoggerFactory.getLogger(LicenseFileActivator.class);

  private final LicenseManager licenseManager;
  private final TrialStorage trialStorage;
  private final File licenseFile;

  public LicenseFileActivator(LicenseManager licenseManager, TrialStorage trialStorage, File licenseFile) {
    this.licenseManager = licenseManager;
    this.trialStorage = trialStorage;
    this.licenseFile = licenseFile;
  }

  @Override
  public ActivationMethod getType() {
    return ActivationMethod.FILE;
  }

  @Override
  public void activate(Path file, DialogKind dialogKind) throws ActivationException {
    byte[] data;
    try {
      data = Files.readAllBytes(file);
    } catch (NoSuchFileException e) {
      throw new ActivationException(ActivationException.ActivationError.UNEXPECTED, "License file not found: " + file);
    } catch (IOException e) {
      throw new ActivationException(e);
    }
    install(data);
  }

  /** Checks the license and, when it passes, keeps it and selects it. */
  void install(byte[] data) throws ActivationException {
    License license;
    try {
      license = LicenseParser.parse(data);
      LicenseValidator.validate(trialStorage, license, DateTime.now());
    } catch (Exception e) {
      LOG.debug("License refused", e);
      throw new ActivationException(ActivationException.ActivationError.UNEXPECTED, "Invalid license: " + e.getMessage());
    }
    try {
      licenseFile.getParentFile().mkdirs();
      Files.write(licenseFile.toPath(), data);
    } catch (IOException e) {
      throw new ActivationException(e);
    }
    LicenseWrapper wrapper = new FileLicense(license);
    licenseManager.addLicense(wrapper);
    licenseManager.selectLicense(wrapper);
  }

  /** A license read from a license file. */
  static class FileLicense implements LicenseWrapper {
    private final License license;

    FileLicense(License license) {
      this.license = license;
    }

    @Override public boolean isTrial() { return true; }
    @Override public boolean isExpired() { return license.validUntil != null && license.validUntil.isBeforeNow(); }
    @Override public String getLicenseKey() { return license.uid; }
    @Override public LicenseType getLicenseType() { return license.type; }
    @Override public String getEmail() { return license.email; }
    @Override public String getFirstName() { return license.firstName; }
    @Override public String getLastName() { return license.lastName; }
    @Override public String getOrganization() { return license.organization; }
    @Override public String getProduct() { return com.talnolio.jrebel.android.LicenseProduct.JREBEL_ANDROID.name(); }
    @Override public DateTime getIssueDate() { return license.validFrom; }
    @Override public DateTime getExpiryDate() { return license.validUntil; }
    @Override public boolean isPerpetual() { return license.validUntil == null; }
    @Override public ExpiryStatus getSeatInfo() { return license.expiryStatus; }
    @Override public Integer getSeatCount() { return license.expiryStatus == ExpiryStatus.VALID_DAYS ? license.validDays : license.seats; }
    @Override public String getStatusMessage() { return null; }
    @Override public List<String> getFeatures() { return Collections.emptyList(); }
    @Override public boolean isRegistered() { return true; }
    @Override public int getVersionCode() { return 0; }
    @Override public Exception getError() { return null; }
  }
}
