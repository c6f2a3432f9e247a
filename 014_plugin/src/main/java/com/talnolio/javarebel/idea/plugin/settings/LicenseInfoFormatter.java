/*
 * Turns a LicensingStatus into the centered HTML shown in the settings license pane, and maps
 * license types to display names. formMessage reads the JRebel version from the configured path
 * and falls back to the integration's instance if that fails. It then appends validity, and either
 * the license details or the status's error text. The two translateLicenseType overloads share one
 * table: the enum version maps known constants to integer codes, and the int version maps codes to
 * labels.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;

import java.io.File;
import java.text.DateFormat;
import java.util.Locale;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class LicenseInfoFormatter {

  public String formMessage(LicensingStatus licenseInfo) {
    StringBuilder message = new StringBuilder();
    boolean valid = licenseInfo.isValid();

    JRebel rebel;
    // Any failure while opening the configured path, such as a missing settings component or a bad
    // file, is caught. The JRebel instance held by the integration is used instead, so a version
    // string is still shown.
    try {
      rebel = new JRebel(new File(JRebelSettingsComponent.getInstance().getRebelPath()));
    } catch (Exception e) {
      rebel = JRebelIntegration.getInstance().getJRebel();
    }

    message.append("<div style=\"text-align: center\">");
    message.append("JRebel " + rebel.getFullVersionString()).append("<br/>");
    message.append("JRebel licensing is <b>")
      .append(valid ? "<span style=\"color: #0000AA\">VALID</span>." : "<span style=\"color: #880000\">INVALID</span>.")
      .append("</b><br/>");
    // For an invalid status, a hint to open the activation panel is added before any details.
    if (!valid) message.append("<br/>Open activation panel to activate JRebel.");
    message.append("<br/>");
    Either<String, Licensing.SDKLicenseInfo> result = licenseInfo.toEither();
    // Details are shown only when the status is valid and carries license info. Otherwise the Left
    // side's message is appended, which also covers a valid status without license info.
    if (valid && result.isRight()) {
      Licensing.SDKLicenseInfo licenseData = result.getRight();
      // A fixed English locale keeps dates such as "March 5, 2024" the same whatever the IDE's
      // locale.
      DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.ENGLISH);
      message.append("<b>").append(translateLicenseType(licenseData.getLicenseType())).append("</b><br/>");
      // An offline lease shows the token's expiry. Other licenses show an end date only when one
      // is set, so licenses with no end date print no date line.
      if (licenseData.isOfflineLease()) {
        message.append("Offline Token valid until <b>").append(dateFormat.format(licenseData.getValidUntil().getTime())).append("</b><br/>");
      } else if (licenseData.getValidUntil() != null) {
        message.append("This license is valid until <b>").append(dateFormat.format(licenseData.getValidUntil().getTime())).append("</b><br/>");
      }
      message.append("<br/>");
      if (licenseData.getLicenseeName() != null) {
        message.append("Licensed to <span style=\"color: #0000AA\"><i><b>").append(licenseData.getLicenseeName()).append("</b></i></span>");
      }
      message.append("<br/><br/>");
      if (licenseData.getAdditionalInfo() != null) {
        message.append(licenseData.getAdditionalInfo());
      }
    } else {
      message.append(result.getLeft());
    }
    message.append("</div>");
    return message.toString();
  }

  /**
   * FLOATING and MANAGED both map to code 3, "License server". Constants that are not listed fall
   * back to a capitalised name. For example, a constant named ABC yields "Abc license".
   */
  public static String translateLicenseType(LicenseType type) {
    switch (type) {
      case UNLICENSED:
        return translateLicenseType(0);
      case FLOATING:
      case MANAGED:
        return translateLicenseType(3);
      case BASE:
        return translateLicenseType(4);
      case EVALUATION:
        return translateLicenseType(5);
      default:
        return type.name().charAt(0) + type.name().substring(1).toLowerCase(Locale.ENGLISH) + " license";
    }
  }

  /**
   * Codes outside 0-5 give "Unknown license type" rather than an exception.
   */
  public static String translateLicenseType(int type) {

    switch (type) {
      case 0:
        return "No license";
      case 1:
        return "MyJRebel license";
      case 2:
        return "License server v1.x";
      case 3:
        return "License server";
      case 4:
        return "Base license";
      case 5:
        return "Evaluation license";
      default:
        return "Unknown license type";
    }
  }
}
