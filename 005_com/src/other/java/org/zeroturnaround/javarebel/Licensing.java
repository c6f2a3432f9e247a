/*
 * Declares the licensing operations the client works through, the read-only view of an active
 * license, and the checked exceptions those operations throw. The operations include activation
 * from a key or file, going online or offline, and pending-status and server checks.
 * ActivationException carries a numeric fault code, the license involved if any, and a
 * LicensingMessage. When no non-blank message is supplied, its text is chosen from the fault code
 * by translateFaultCode. ExpiredLicenseException is the expired-license variant that
 * activateFromKey declares.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Interface for manipulating JRebel licensing. It offers only the most essential available operations.
 *
 */
public interface Licensing {

  void wasEvalHere() throws ActivationException;

  void getTrialEnd() throws ActivationException;

  SDKLicenseInfo getCurrentLicense() throws ActivationException;

  /**
   * @return The guid of the activation code license
   */
  String getGuid();

  SDKLicenseInfo activateFromKey(String key, String email) throws ActivationException, ExpiredLicenseException;

  SDKLicenseInfo activateFromFile(File file) throws ActivationException;

  void goOnline() throws ActivationException;

  void goOffline(int offlineDuration) throws ActivationException;

  void goOfflineAuto(int offlineDuration) throws ActivationException;

  /**
   * Hands back a status as an ActivationException object rather than throwing it; such a value can
   * be tested with isManagedLicensePendingException, which also accepts null.
   */
  ActivationException getPendingStatus();

  void checkLicenseServerAvailability();

  /**
   * Extends Serializable, so an implementation can only be serialized if its own fields are
   * serializable or transient.
   */
  interface SDKLicenseInfo extends Serializable {

    LicenseSource getLicenseSource();

    LicenseType getLicenseType();

    boolean isValid();

    Calendar getValidFrom();

    Calendar getValidUntil();

    String getLicenseeName();

    String getFirstName();

    String getLastName();

    String getLicenseeOrganization();

    String getAdditionalInfo();

    String getEMail();

    boolean isOfflineLease();

    URI getLicenseLocation();

    File getLicenseFile();

    LicensingMessage getErrorMessage();

    String getUid();

    String getGuid();

    String getOrderId();

    String getExtra(String key);

    void setExtra(Properties props);

    void setExtra(String key, String value);

    boolean areSeatsUnlimited();

    int getNumberOfSeats();

    String getIde();

    boolean isLicenseSourceRemoting();

    /*
     * License server specific license fields.
     */
    String getActivationTimestamp();

    String getLicenseServerVersion();

    String getLicenseServerGuid();

    List<String> getZeroIds();

    List<String> getAccountIds();

    List<String> getTags();

    String getLicenseServerSeatPoolType();

    boolean isLicenseServerIsEvaluationLicense();

    Calendar getLicenseServerLicenseValidFrom();

    Calendar getLicenseServerLicenseValidUntil();
  }

  class ActivationException extends Exception {

    private static final long serialVersionUID = 642L;

    /**
     * These numbers are the fault codes stored in faultCode and looked up by translateFaultCode;
     * only the codes with their own case in that switch get a fixed text.
     */
    public static final int TEMP_FILE_WRITE = 1;
    public static final int LICENSE_FILE_WRITE = 2;
    public static final int INVALID_LICENSE = 3;
    public static final int PROPERTIES_FILE_WRITE = 4;
    public static final int LS_CONNECT_FAILURE = 5;
    public static final int LS_NOT_CONFIGURED = 6;
    public static final int INVALID_KEY_STRING = 7;
    public static final int LICENSE_EXPIRED = 9;
    public static final int FILE_DOES_NOT_EXIST = 11;
    public static final int REBEL_CLIENT_PENDING = 12;
    public static final int REBEL_CLIENT_CONFIRMED = 13;
    public static final int REBEL_CLIENT_TIMED_OUT = 14;
    public static final int CONFIRMATION_EMAIL_FAILED = 15;
    public static final int REBEL_CLIENT_ACTIVATED = 16;
    public static final int REBEL_CLIENT_NEW = 17;
    public static final int TRIAL_LICENSE_EXPIRED = 18;
    public static final int TRIAL_RECORD_FOUND = 19;
    public static final int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;
    public static final int LS_OFFLINE_SEAT_EXISTS = 21;
    public static final int LS_ACTIVATION_WITHIN_LIMIT = 22;
    public static final int REBEL_USER_BLOCKED = 23;
    public static final int OFFLINE_LEASES_FORBIDDEN = 25;

    /**
     * Protected rather than final so that ExpiredLicenseException can replace the code after the
     * superclass constructor has run.
     */
    protected int faultCode;
    protected SDKLicenseInfo licenseInfo;
    private final LicensingMessage message;

    /**
     * Reports INVALID_LICENSE with the license's own error message; info must be non-null, because
     * getErrorMessage is called on it before anything else.
     */
    public ActivationException(final SDKLicenseInfo info) {
      this(INVALID_LICENSE, null, info.getErrorMessage(), info);
    }

    public ActivationException(final int faultCode, final Exception cause) {
      this(faultCode, cause, null);
    }

    public ActivationException(final int faultCode, final Exception cause, final LicensingMessage message) {
      this(faultCode, cause, message, null);
    }

    public ActivationException(final int faultCode, final Exception cause, final LicensingMessage message, final SDKLicenseInfo info) {
      // The exception text is computed by the static getMessage before any field is set, since it
      // has to be passed to the superclass constructor.
      super(getMessage(message, faultCode, info), cause);
      this.faultCode = faultCode;
      this.licenseInfo = info;
      // With no message given, this wraps the text just computed, so the message field is never
      // null and getErrorText can always dereference it.
      this.message = message == null ? new LicensingMessage(this.getMessage()) : message;
    }

    public LicensingMessage getErrorMessage() {
      return message;
    }

    public String getErrorText() {
      return message.getText();
    }

    private static String getMessage(final LicensingMessage message, final int faultCode, final SDKLicenseInfo info) {
      // Example: a null message with fault code 5 gives Error connecting to License Server., while
      // a message with non-blank text is used as is, whatever the code.
      return message == null || message.isBlank() ? translateFaultCode(faultCode, info) : message.getText();
    }

    public int getFaultCode() {
      return faultCode;
    }

    public SDKLicenseInfo getLicenseInfo() {
      return licenseInfo;
    }

    public static boolean isManagedLicensePendingException(final ActivationException e) {
      if (e == null) {
        return false;
      }
      return isManagedLicensePendingCode(e.getFaultCode());
    }

    /**
     * Only the four client activation states listed count as pending; REBEL_CLIENT_NEW and
     * CONFIRMATION_EMAIL_FAILED return false.
     */
    public static boolean isManagedLicensePendingCode(final int faultCode) {
      switch (faultCode) {
      case REBEL_CLIENT_PENDING:
      case REBEL_CLIENT_CONFIRMED:
      case REBEL_CLIENT_TIMED_OUT:
      case REBEL_CLIENT_ACTIVATED:
        return true;
      default:
        return false;
      }
    }

    public static boolean isWithinPreviousActivationLimit(ActivationException ae) {
      // Unlike isManagedLicensePendingException, this does not check for null, so callers must
      // pass an exception.
      return ae.getFaultCode() == ActivationException.LS_ACTIVATION_WITHIN_LIMIT;
    }

    private static String translateFaultCode(final int faultCode, final SDKLicenseInfo info) {
      switch (faultCode) {
      case TEMP_FILE_WRITE:
        return "Error saving temporary file.";
      case LICENSE_FILE_WRITE:
        return "Error saving license file.";
      case INVALID_LICENSE:
        return "Invalid license.";
      case PROPERTIES_FILE_WRITE:
        return "Activation failed: jrebel.properties not writable.";
      case LS_CONNECT_FAILURE:
        return "Error connecting to License Server.";
      case LS_NOT_CONFIGURED:
        return "License Server not configured?";
      case INVALID_KEY_STRING:
        return "Invalid license code.";
      case LICENSE_EXPIRED:
        return "The license has expired.";
      case FILE_DOES_NOT_EXIST:
        return "The provided License file does not exist or is unreadable.";
      case REBEL_CLIENT_PENDING:
        return "Validation link sent to email provided. Click it to activate.";
      case REBEL_CLIENT_CONFIRMED:
        return "License activated successfully.";
      case REBEL_CLIENT_TIMED_OUT:
        return "Activation expired. Please re-activate JRebel.";
      case CONFIRMATION_EMAIL_FAILED:
        return "Sending validation email failed. Contact License Server administrator.";
      case REBEL_CLIENT_ACTIVATED:
        return "Email confirmed. You can now activate JRebel.";
      case TRIAL_LICENSE_EXPIRED:
        return "The trial license has expired.";
      case TRIAL_RECORD_FOUND:
        return "Found trial license footstep.";
      case LS_CONNECT_FAILURE_GO_ONLINE_FAILED:
        return "Failed to contact License Server. Offline seat not removed. " +
        "Refer to License Server manual for <a href=\"https://manuals.vendor.example/license-server/jrebel-configuration.html#delete-offline\">forced offline seat deletion</a>.";
      case LS_OFFLINE_SEAT_EXISTS:
        return "Cannot reactivate JRebel with an active offline seat. Deactivate offline seat (go online) to return it to the License Server.";
      case LS_ACTIVATION_WITHIN_LIMIT:
        return "Activation failed. Previous activation less than 1h ago.";
      case REBEL_USER_BLOCKED:
        return "User blocked. Contact License Server administrator.";
      default:
        // Reached for every code without its own case, including REBEL_CLIENT_NEW and
        // OFFLINE_LEASES_FORBIDDEN. An evaluation license whose end date is already past gets the
        // trial-used text, and getValidUntil must be non-null for such a license. In any other
        // case the code is reported as a number: for example, code 25 with null info gives An
        // internal license error(25) occurred.
        if (info != null && info.getLicenseType() == LicenseType.EVALUATION && info.getValidUntil().before(Calendar.getInstance())) {
          return "You have already used up your 14-day JRebel trial period. \nTo extend the period, please contact sales@vendor.example";
        } else {
          return "An internal license error(" + faultCode + ") occurred";
        }
      }
    }
  }

  class ExpiredLicenseException extends ActivationException {

    private static final long serialVersionUID = 642L;

    public ExpiredLicenseException(final SDKLicenseInfo info) {
      // The superclass constructor builds the text from INVALID_LICENSE and the license's own
      // message. The text is therefore that message, or Invalid license. when it is null or blank,
      // and only faultCode is switched to LICENSE_EXPIRED afterwards.
      super(info);
      this.faultCode = LICENSE_EXPIRED;
    }
  }
}
