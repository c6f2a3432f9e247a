/*
 * Turns license source and license type values, given either as int codes or as enums, into
 * display labels. The enum overloads map each constant to its int code and delegate to the int
 * overloads, so each label's text lives in one place.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;

public class LicenseInfoFormatter {

  public static String translateLicenseSource(int licenseSource) {
    switch (licenseSource) {
    case 0:
      return "No license";
    case 4:
      return "License from file";
    case 3:
      return "License Server";
    default:
      return "Unknown license type";
    }
  }

  public static String translateLicenseSource(LicenseSource licenseSource) {
    // FILE maps to 4 and SERVER to 3; null or any other source becomes 0, which gives "No
    // license".
    return translateLicenseSource(licenseSource == LicenseSource.FILE ? 4 : licenseSource == LicenseSource.SERVER ? 3 : 0);
  }

  public static String translateLicenseType(int licenseType) {
    // Codes outside 128 to 135 fall through to the default label.
    switch (licenseType) {
    case 128:
      return "Unlicensed";
    case 129:
      return "Evaluation license";
    case 130:
      return "Personal license";
    case 131:
      return "Base license";
    case 132:
      return "Enterprise license";
    case 133:
      return "Floating License";
    case 134:
      return "Dedicated license";
    case 135:
      return "Full license";
    default:
      return "Unknown license type";
    }
  }

  public static String translateLicenseType(LicenseType licenseType) {
    // Switching on a null enum throws NullPointerException, unlike the source overload, and an
    // unlisted constant gets the default label.
    switch (licenseType) {
    case UNLICENSED:
      return translateLicenseType(128);
    case EVALUATION:
      return translateLicenseType(129);
    case PERSONAL:
      return translateLicenseType(130);
    case BASE:
      return translateLicenseType(131);
    case ENTERPRISE:
      return translateLicenseType(132);
    case FLOATING:
      return translateLicenseType(133);
    case DEDICATED:
      return translateLicenseType(134);
    case FULL:
      return translateLicenseType(135);
    default:
      return "Unknown license type";
    }
  }

}
