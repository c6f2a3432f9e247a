/*
 * Supplies the fixed English text used by the activation screens: tab labels, button text,
 * validation errors and date templates. The helper methods fill those templates from the license's
 * valid-until value with Locale.ENGLISH, so month names come out in English whatever the default
 * locale is. wrapHtml turns plain text, including the licence messages, into an HTML body, and can
 * turn newlines into line breaks.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.util.Locale;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class Messages {

  /**
   * Each template formats its single date argument as the full month name, the day of month
   * without padding, and the four-digit year.
   */
  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED = "Your JRebel license expires on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED = "Your JRebel trial ends on %1$tB %1$te, %1$tY.";
  public static final String TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED = "Your JRebel trial ended on %1$tB %1$te, %1$tY.";
  /**
   * Unlike the other templates, this one also appends %1$tR, the 24-hour hour and minute, because
   * an offline seat expires at a specific time.
   */
  public static final String TXT_CONFIRMATION_YOUR_OFFLINE_SEAT_EXPIRES_ON_FORMATTED = "Your offline seat expires on %1$tB %1$te, %1$tY %1$tR.";
  public static final String TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED = "Your JRebel license expired on %1$tB %1$te, %1$tY.";
  public static final String TXT_CHANGE_LICENSE_QUESTION = "Do you want to change your license?";
  public static final String TXT_CHECKING_LICENSE_STATUS = "Checking license status...";

  /**
   * A null input still yields the empty wrapper "<html><body></body></html>". With
   * breakLinesAllowed, "a\nb" becomes "<html><body>a<br>b</body></html>", and without it the
   * result is "a b".
   */
  public static String wrapHtml(String s, boolean breakLinesAllowed) {
    StringBuilder str = new StringBuilder();
    str.append("<html><body>");
    if (s != null) {
      str.append(s.replace("\n", breakLinesAllowed ? "<br>" : " "));
    }
    str.append("</body></html>");
    return str.toString();
  }

  /**
   * Builds up to two parts. The expiry sentence plus a newline appears only when the license
   * source is not SERVER and a valid-until value exists. "Licensed to X." appears only when the
   * licensee name is not blank. If neither condition holds, the result is an empty string.
   */
  public static String getLicenseActivatedMessage(LicensingStatus licensingStatus) {
    StringBuilder message = new StringBuilder();
    if (licensingStatus.license.getLicenseSource() != LicenseSource.SERVER && licensingStatus.license.getValidUntil() != null) {
      message.append(String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_LICENSE_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil())).append("\n");
    }
    if (StringUtils.isNotBlank(licensingStatus.license.getLicenseeName())) {
      message.append("Licensed to ").append(licensingStatus.license.getLicenseeName()).append(".");
    }
    return message.toString();
  }
  
  /**
   * Produces the same text as getTrialActiveMessage, since both use the trial-ends template.
   */
  public static String getTrialActivatedMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static String getTrialActiveMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDS_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  /**
   * Uses the past-tense "ended" template and passes the same valid-until value.
   */
  public static String getTrialExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_TRIAL_ENDED_ON_FORMATTED, licensingStatus.license.getValidUntil());

  }

  public static String getLicenseExpiredMessage(LicensingStatus licensingStatus) {
    return String.format(Locale.ENGLISH, TXT_CONFIRMATION_YOUR_LICENSE_ENDED_ON_FORMATTED, licensingStatus.license.getValidUntil());
  }

  public static final String BTN_EXTEND_TRIAL = "Contact us";

  public static final String LBL_CONFIRMATION_JREBEL_ACTIVATED = "JRebel activated";
  public static final String LBL_CONFIRMATION_YOUR_TRIAL_EXPIRED = "JRebel Trial has ended";
  public static final String LBL_JREBEL_LICENSE_EXPIRED = "JRebel has expired";
  public static final String LBL_JREBEL_IS_ACTIVATED = "JRebel activated";
  public static final String LBL_ACTIVATE_JREBEL_WITH_LICENSE = "Activate JRebel with:";

  public static final String ERR_TRIAL_ACTIVATION_FIRSTNAME_MISSING = "Please provide your first name.";
  public static final String ERR_TRIAL_ACTIVATION_LASTNAME_MISSING = "Please provide your last name.";
  public static final String ERR_TRIAL_ACTIVATION_PHONE_MISSING = "Please provide your phone number.";
  public static final String ERR_TRIAL_ACTIVATION_COMPANY_MISSING = "Please specify your organization name.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_INVALID = "Please provide a valid email address.";
  public static final String ERR_TRIAL_ACTIVATION_EMAIL_ALREADY_USED = "This email has already been used for a trial license.";

  /**
   * The address is inserted as is after an HTML line break, so the caller must display the result
   * as HTML. No Locale is passed, which is fine because %s needs none.
   */
  public static String getEmailAlreadyUsedMessage(String email) {
    return String.format("This email has already been used for a JRebel trial.<br>(%s)", email);
  }

}
