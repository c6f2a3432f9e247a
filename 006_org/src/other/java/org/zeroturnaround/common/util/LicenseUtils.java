/*
 * Wraps the licensing and configuration singletons with stateless helpers. They cover trial
 * detection, whether a licensing status comes from a license server, a multi-line trace dump of a
 * LicensingStatus, lookup of the default license file in the user home folder, and English date
 * formatting for expiry displays. Each call reads the current singleton values, so results can
 * change between calls.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class LicenseUtils {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseUtils.class);

  public static boolean hasFootprintOfTrial() {
    return JRebelLicensing.getInstance().isTrialFootprintDetected(false);
  }

  public static Calendar getDetectedTrialEndDate() {
    log.debug("Request for detected trial date");
    return JRebelLicensing.getInstance().getFoundTrialLicenseEndDate();
  }

  public static boolean isSourceLicenseServer(LicensingStatus licensingStatus) {
    // source 3 is the license server
    return licensingStatus.license != null && licensingStatus.license.getLicenseSource() == 3;
  }

  public static boolean isPreferredLicenseServer() {
    try {
      // Any exception while reading the configuration counts as false, so callers never see it.
      return 1 == JRebelConfiguration.getDefault().preferredLicense().getValue();
    } catch (Exception e) {
      return false;
    }
  }

  public static void traceLog(LicensingStatus licensingStatus) {
    log.trace(toString(licensingStatus));
  }

  static String toString(LicensingStatus licensingStatus) {
    StringBuilder message = new StringBuilder();
    // A null status is tolerated and described in the text, so traceLog can be called with
    // whatever status is at hand. Every other entry begins with a newline, so the dump starts on
    // its own log line.
    if (licensingStatus == null) {
      message.append("Null licensingStatus");
    } else {
      message.append("\nLicensingStatus: ").append(licensingStatus);
      message.append("\nLicensingStatus valid: ").append(licensingStatus.isValid());
      message.append("\nLicensingStatus expired: ").append(licensingStatus.isExpired());
      if (licensingStatus.hasError()) {
        message.append("\nLicensingStatus error: ").append(licensingStatus.errorMessage.getText());
      }
      Licensing.SDKLicenseInfo lic = licensingStatus.license;
      if (lic != null) {
        message.append("\nlicense: ").append(lic);
        message.append("\nlicense valid: ").append(lic.isValid());
        message.append("\nlicense type: ").append(lic.getTypeAsString());
        message.append("\nlicense source: ").append(lic.getSourceAsString());
        // Validity dates are optional and are printed only when present, converted with getTime.
        if (lic.getValidFrom() != null) {
          message.append("\nlicense validFrom: ").append(lic.getValidFrom().getTime());
        }
        if (lic.getValidUntil() != null) {
          message.append("\nlicense validUntil: ").append(lic.getValidUntil().getTime());
        }
        message.append("\nlicense email: ").append(lic.getEMail());
        message.append("\nlicense guid: ").append(lic.getGuid());
        message.append("\nlicense licensee: ").append(lic.getLicenseeName());
        message.append("\nlicense organization: ").append(lic.getLicenseeOrganization());
        message.append("\nlicense orderId: ").append(lic.getOrderId());
        message.append("\nlicense file: ").append(lic.getLicenseFile());
        message.append("\nlicense location: ").append(lic.getLicenseLocation());
        message.append("\nlicense uid: ").append(lic.getUid());
        // License-server details are added only for source 3, the same test isSourceLicenseServer
        // uses.
        if (lic.getLicenseSource() == 3) {
          message.append("\nlicense LS guid: ").append(lic.getLicenseServerGuid());
          message.append("\nlicense LS version: ").append(lic.getLicenseServerVersion());
          message.append("\nlicense offline: ").append(lic.isOfflineLease());
        }
        if (lic.getErrorMessage() != null) {
          message.append("\nlicense error: ").append(lic.getErrorMessage().getText());
        }
      }
      message.append("\nactivationStatus: ").append(licensingStatus.activationStatus);
      message.append("\n");
    }
    return message.toString();
  }

  @Nullable
  public static File findDefaultLicenseFile() {
    // The result stays null unless the home folder is a directory and contains the fixed license
    // file name as a regular file. A directory with that name does not count.
    File result = null;
    File folder = JRebelCommon.getUserHomeDir();
    if (folder.isDirectory()) {
      File defaultLicenseFile = new File(folder, "jrebel.lic");
      if (defaultLicenseFile.isFile()) {
        result = defaultLicenseFile;
      }
    }
    return result;
  }



  public static String getExpiryDateDisplayStringForDedicatedLicense(final Date date) {
    // The locale is fixed to English so month names do not follow the user's locale. LONG style
    // prints the date without a time.
    final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
    return dateFormat.format(date);
  }

  public static String getExpiryDateDisplayStringForOfflineLease(final Date date) {
    // Offline leases also show the time: full month name, two-digit day, year, then 24-hour hours
    // and minutes.
    final DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.ENGLISH);
    return dateFormat.format(date);
  }

}
