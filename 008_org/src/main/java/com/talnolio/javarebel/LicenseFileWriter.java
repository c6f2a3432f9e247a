/*
 * Writes license bytes to jrebel.lic in the preferred metadata directory or to a temp file. I/O
 * failures there become ActivationException with code 2 or code 1. The file also updates licensing
 * properties through RebelConf's property resolver. The url, email and preferred-license setters
 * first compare with the current value. Only on a change do they save it and stamp a change marker
 * in LicensePreferences.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;

public final class LicenseFileWriter {

  public static File writeLicenseFile(byte[] content) throws Licensing.ActivationException {
    try {
      File licenseFile = new File(RebelFileLayout.getPreferredMetaDataDir(), "jrebel.lic");
      // An existing file is deleted so that createNewFile starts empty. The result of delete is
      // not checked.
      if (licenseFile.isFile()) {
        licenseFile.delete();
      }

      File directory = licenseFile.getParentFile();
      // The mkdirs result is ignored. If the directory still does not exist, createNewFile throws
      // an IOException, which becomes code 2.
      directory.mkdirs();

      licenseFile.createNewFile();
      writeBytes(content, licenseFile);
      return licenseFile;
    }
    catch (IOException e) {
      throw new Licensing.ActivationException(2, e);
    }
  }

  public static File writeTempLicenseFile(byte[] content) throws Licensing.ActivationException {
    try {
      // The name has the prefix "jr_lc" and no suffix, because an empty suffix means none and only
      // a null suffix means ".tmp".
      File licenseFile = File.createTempFile("jr_lc", "");
      writeBytes(content, licenseFile);
      return licenseFile;
    }
    catch (IOException e) {
      throw new Licensing.ActivationException(1, e);
    }
  }

  private static void writeBytes(byte[] value, File target) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(target);
      out.write(value);
    }
    finally {
      if (out != null) {
        try {
          // Close errors are swallowed, so only open and write failures reach the caller.
          out.close();
        }
        catch (Exception ignore) {
        }
      }
    }
  }

  public static void setLicenseUrl(String newLsUrl) {
    String oldLsUrl = RebelConf.getProperty("rebel.license.url");
    if (StringUtils.equals(oldLsUrl, newLsUrl)) {
      return;
    }
    saveProperty("rebel.license.url", newLsUrl);
    LicensePreferences.getInstance().markLsUrlChanged();
  }

  public static void setLicenseEmail(String newEmail) {
    String oldEmail = RebelConf.getProperty("rebel.license.email");
    if (StringUtils.equals(oldEmail, newEmail)) {
      return;
    }
    saveProperty("rebel.license.email", newEmail);
    // The email marker is set only when a non-blank email existed before. Setting an email for the
    // first time does not mark a change.
    if (StringUtils.isNotBlank(oldEmail)) {
      LicensePreferences.getInstance().markLsEmailChanged();
    }
  }

  public static void setPreferredLicense(int newLicense) {
    // A default of -1 means the property is absent, so passing -1 when nothing is set does
    // nothing.
    int oldLicense = RebelConf.getInteger("rebel.preferred.license", -1);
    if (newLicense == oldLicense) {
      return;
    }
    saveProperty("rebel.preferred.license", String.valueOf(newLicense));
    LicensePreferences.getInstance().markLicenseSourceChanged();
  }

  public static void setLicenseFile(File licenseFile) {
    saveProperty("rebel.license", licenseFile.getAbsolutePath());
  }

  private static void saveProperty(String key, String value) {
    try {
      // The file is reloaded before adding, so that store writes the current contents plus this
      // key.
      RebelConf.getPropertyResolver().load();
      RebelConf.getPropertyResolver().add(key, value);
      RebelConf.getPropertyResolver().store("Saved by JRebel Activation setup");
    }
    catch (IOException e) {
      // The IOException becomes an unchecked IllegalStateException that names the key.
      throw new IllegalStateException("Saving property failed: " + key, e);
    }
  }
}
