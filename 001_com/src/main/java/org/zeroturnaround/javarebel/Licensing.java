package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Represents operations available during license activation.
 *
 */
public interface Licensing {

  /**
   * Retrieves complete information about license currently in use.
   *
   * @return license info for the current license.
   */
  public SDKLicenseInfo getCurrentLicense() throws ActivationException;

  /**
   * This method allows you to call the <b>JRebel license activation</b> from application itself.
   *
   * @param key
   *          License key.
   * @param owner
   *          the person whom the license belongs to
   * @return the new license
   * @throws ActivationException
   *           if something went wrong with activation
   */
  public SDKLicenseInfo activateFromKey(String key, String owner) throws ActivationException, ExpiredLicenseException;

  /**
   * This method allows you to call the <b>JRebel license activation</b> by using a license file directly from the application.
   *
   * @param licenseFile
   *          License file.
   * @return the new license
   * @throws ActivationException
   *           if something went wrong with activation
   */
  public SDKLicenseInfo activateFromFile(File licenseFile) throws ActivationException;

  /**
   * Returns license to the License Server if goOffline() was invoked before.
   *
   * @throws ActivationException
   *           if something went wrong during returning the license
   */
  public void goOnline() throws ActivationException;

  /**
   * Tries to set Offline mode and borrows the license from the pool.
   *
   * @param validDays
   *          - days to remain offline
   * @throws ActivationException
   *           if something went wrong during trying to borrow an offline license
   */
  public void goOffline(int validDays) throws ActivationException;

  public void goOfflineAuto(int validDays) throws ActivationException;

  /**
   * Gets current JRebel pending tasks (i.e. returning the license, renewing the lease etc). This returns
   * complete information on exception and its error message.
   */
  public ActivationException getPendingStatus();

  /**
   * This method allows you to call the <b>License Trial Eval</b> from application itself.
   *
   * @throws ActivationException
   *           if something went wrong with determining whether eval had been used.
   */
  public void wasEvalHere() throws ActivationException;

  /**
   * This method allows you to query the end of the evaluation.
   *
   * @throws ActivationException
   *           in case something went wrong with obtaining the trial end
   */
  public void getTrialEnd() throws ActivationException;

  /**
   * This method allows you to call the <b>GUID generation function</b> from the application itself.
   *
   * @return a string representation of the RebelGuid
   */
  public String getGuid();

  /**
   * This method allows you to verify availability of the License Server, if one exists.
   */
  public void checkLicenseServerAvailability();

  /**
   * Stops renewing the licence server lease (when the IDE closes).
   */
  public void stopLeaseManager();

  /**
   * Asks the licence server to send the e-mail verification again.
   *
   * @return the licence server's status message
   */
  public String resendEmailVerification() throws ActivationException;

  /**
   * Licensing interface contains all the information about the license itself.
   *
   */
  public interface SDKLicenseInfo extends Serializable {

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

    void setExtra(Properties extras);

    void setExtra(String key, String value);

    boolean areSeatsUnlimited();

    int getNumberOfSeats();

    String getIde();

    boolean isLicenseSourceRemoting();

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

  /**
   * These exceptions are raised by the agent internally, and full useful information about the errors is available to client programs.
   *
   *
   */
  public static class ActivationException extends Exception
  {

    /**
     * The subclass declares the same value. Changing either one breaks reading back previously
     * serialized instances.
     */
    private final static long serialVersionUID = 642L;

    /**
     * <b>Fault code:</b> Could not write a temporary file.
     */
    public final static int TEMP_FILE_WRITE = 1;

    /**
     * <b>Fault code:</b> Could not write to license file.
     */
    public final static int LICENSE_FILE_WRITE = 2;

    /**
     * <b>Fault code:</b> The license is invalid.
     */
    public final static int INVALID_LICENSE = 3;

    /**
     * <b>Fault code:</b> Could not write to jrebel.properties file.
     */
    public final static int PROPERTIES_FILE_WRITE = 4;

    /**
     * <b>Fault code:</b> A problem occurred while trying to contact the License Server.
     */
    public final static int LS_CONNECT_FAILURE = 5;

    /**
     * <b>Fault code:</b> The connection to the License Server has not been configured.
     */
    public final static int LS_NOT_CONFIGURED = 6;

    /**
     * <b>Fault code:</b> The given license key was not valid.
     */
    public final static int INVALID_KEY_STRING = 7;

    /**
     * <b>Fault code:</b> The given license key is expired.
     */
    public final static int LICENSE_EXPIRED = 9;

    /**
     * <b>Fault code:</b> The provided License file does not exist or is unreadable.
     */
    public final static int FILE_DOES_NOT_EXIST = 11;

    /**
     * <b>Fault code:</b> There is a pending activation awaiting confirmation through email link
     */
    public final static int REBEL_CLIENT_PENDING = 12;

    /**
     * <b>Fault code:</b> Activation was confirmed
     */
    public final static int REBEL_CLIENT_CONFIRMED = 13;

    /**
     * <b>Fault code:</b> Pending activation has expired awaiting confirmation through email link
     */
    public final static int REBEL_CLIENT_TIMED_OUT = 14;

    /**
     * <b>Fault code:</b> Sending the confirmation email failed
     */
    public final static int CONFIRMATION_EMAIL_FAILED = 15;

    /**
     * <b>Fault code:</b> Email confirmed, ready for activating
     */
    public final static int REBEL_CLIENT_ACTIVATED = 16;

    public final static int REBEL_CLIENT_NEW = 17;

    /**
     * <b>Fault code:</b> The trial evaluation has expired.
     */
    public final static int TRIAL_LICENSE_EXPIRED = 18;

    /**
     * <b>Fault code:</b> A trial license footstep was found.
     */
    public final static int TRIAL_RECORD_FOUND = 19;

    /**
     * <b>Fault code:</b> Could not contact License Server, offline seat not removed
     */
    public final static int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;

    /**
     * <b>Fault code:</b> Cannot activate license, an offline seat already exists.
     */
    public final static int LS_OFFLINE_SEAT_EXISTS = 21;

    /**
     * <b>Fault code:</b> Previous activation was too recent.
     */
    public final static int LS_ACTIVATION_WITHIN_LIMIT = 22;

    /**
     * <b>Fault code:</b> Can't activate this user
     */
    public final static int REBEL_USER_BLOCKED = 23;

    /**
     * <b>Fault code:</b> Offline leases are not issued for this user
     */
    public final static int OFFLINE_LEASES_FORBIDDEN = 25;

    /**
     * The fault code that caused this exception.
     */
    protected int faultCode;

    /**
     * License info related to error, may be null.
     */
    protected SDKLicenseInfo licenseInfo;

    /**
     * This is never null after construction, so getErrorText can dereference it without a check.
     */
    private final LicensingMessage message;

    public ActivationException(SDKLicenseInfo info) {
      // info must not be null; its error message and the fault code INVALID_LICENSE decide the
      // text.
      this(INVALID_LICENSE, null, info.getErrorMessage(), info);
    }

    public ActivationException(int faultCode, Exception e) {
      this(faultCode, e, null);
    }
    public ActivationException(int faultCode, Exception e, LicensingMessage errorMessage) {
      this(faultCode, e, errorMessage, null);
    }

    public ActivationException(int faultCode, Exception e, LicensingMessage message, SDKLicenseInfo licenseInfo) {
      // The text passed to super is fixed here and never changes, even if a subclass later
      // rewrites faultCode. A non-blank message wins; a null or blank one falls back to the
      // translated fault code.
      super(getMessage(message, faultCode, licenseInfo), e);
      this.faultCode = faultCode;
      this.licenseInfo = licenseInfo;
      // Only a null message is replaced, by wrapping the text already chosen for super. A message
      // that is present but blank is kept as is, so getErrorText then returns blank text while
      // getMessage returns the translated one.
      this.message = message == null ? new LicensingMessage(getMessage()) : message;
    }

    public LicensingMessage getErrorMessage() {
      return message;
    }

    public String getErrorText() {
      return message.getText();
    }

    private static String getMessage(LicensingMessage message, int faultCode, SDKLicenseInfo licenseInfo) {
      if (message == null || message.isBlank()) {
        return translateFaultCode(faultCode, licenseInfo);
      }
      else {
        return message.getText();
      }
    }

    /**
     * Retrieves the fault code.
     */
    public int getFaultCode() {
      return faultCode;
    }

    /**
     * @return the license info, if available
     */
    public SDKLicenseInfo getLicenseInfo() {
      return licenseInfo;
    }

    /**
     * A null exception is treated as not pending rather than rejected.
     */
    public static boolean isManagedLicensePendingException(ActivationException e)
    {
      if(e == null)
      {
        return false;
      }
      return isManagedLicensePendingCode(e.getFaultCode());
    }

    /**
     * Only these four codes count as pending. REBEL_CLIENT_NEW and CONFIRMATION_EMAIL_FAILED are
     * not included, though they belong to the same email flow.
     */
    public static boolean isManagedLicensePendingCode(int faultCode)
    {
      switch(faultCode)
      {
        case REBEL_CLIENT_PENDING:
        case REBEL_CLIENT_CONFIRMED:
        case REBEL_CLIENT_TIMED_OUT:
        case REBEL_CLIENT_ACTIVATED:
          return true;
      }
      return false;
    }

    /**
     * Unlike isManagedLicensePendingException, this does not accept null; a null ae throws
     * NullPointerException.
     */
    public static boolean isWithinPreviousActivationLimit(ActivationException ae) {
      return ae.getFaultCode() == LS_ACTIVATION_WITHIN_LIMIT;
    }

    /**
     * The returned strings are shown to users as is. The LS_CONNECT_FAILURE_GO_ONLINE_FAILED text
     * contains HTML markup, so the display must render or strip it.
     */
    private static String translateFaultCode(int faultCode, SDKLicenseInfo licenseInfo)
    {
      switch(faultCode)
      {
        case LS_NOT_CONFIGURED:
          return "License Server not configured?";
        case LS_ACTIVATION_WITHIN_LIMIT:
          return "Activation failed. Previous activation less than 1h ago.";
        case INVALID_KEY_STRING:
          return "Invalid license code.";
        case LICENSE_EXPIRED:
          return "The license has expired.";
        case TRIAL_LICENSE_EXPIRED:
          return "The trial license has expired.";
        case LS_CONNECT_FAILURE:
          return "Error connecting to License Server.";
        case LS_CONNECT_FAILURE_GO_ONLINE_FAILED:
          return "Failed to contact License Server. Offline seat not removed. Refer to License Server manual for <a href=\"https://docs"
            + ".vendor.example/license-server/configuration.html#delete-offline\">forced offline seat deletion</a>.";
        case LS_OFFLINE_SEAT_EXISTS:
          return "Cannot reactivate JRebel with an active offline seat. Deactivate offline seat (go online) to return it to the License Server.";
        case TEMP_FILE_WRITE:
          return "Error saving temporary file.";
        case LICENSE_FILE_WRITE:
          return "Error saving license file.";
        case FILE_DOES_NOT_EXIST:
          return "The provided License file does not exist or is unreadable.";
        case PROPERTIES_FILE_WRITE:
          return "Activation failed: jrebel.properties not writable.";
        case INVALID_LICENSE:
          return "Invalid license.";
        case REBEL_CLIENT_PENDING:
          return "Validation link sent to email provided. Click it to activate.";
        case CONFIRMATION_EMAIL_FAILED:
          return "Sending validation email failed. Contact License Server administrator.";
        case REBEL_CLIENT_ACTIVATED:
          return "Email confirmed. You can now activate JRebel.";
        case REBEL_CLIENT_CONFIRMED:
          return "License activated successfully.";
        case REBEL_CLIENT_TIMED_OUT:
          return "Activation expired. Please re-activate JRebel.";
        case TRIAL_RECORD_FOUND:
          return "Found trial license footstep.";
        case REBEL_USER_BLOCKED:
          return "User blocked. Contact License Server administrator.";
      }

      // This is reached only for codes not listed in the switch. It assumes that an evaluation
      // license always has a non-null getValidUntil.
      if (licenseInfo != null && licenseInfo.getLicenseType() == LicenseType.EVALUATION)
      {
        // check expiration
        if (licenseInfo.getValidUntil().before(Calendar.getInstance()))
        {
          return "You have already used up your 10-day JRebel trial period. \nTo extend the period, please contact sales@vendor.example";
        }
      }

      // Codes with no case above end here. For example, OFFLINE_LEASES_FORBIDDEN gives "An
      // internal license error(25) occurred", and REBEL_CLIENT_NEW gives "...error(17)...". An
      // evaluation license past its end date gets the trial text instead.
      return "An internal license error(" + faultCode + ") occurred";
    }

  }

  /**
   * Special case of {@link ActivationException} that indicates expired license.
   *
   */
  public static class ExpiredLicenseException extends ActivationException {

    /**
     * This has the same value as ActivationException; change the two together.
     */
    private final static long serialVersionUID = 642L;

    /**
     * The fault code is overwritten only after the ActivationException(SDKLicenseInfo) constructor
     * has built the message from INVALID_LICENSE. So unless licenseInfo carries a non-blank error
     * message, the text is "Invalid license." while getFaultCode returns LICENSE_EXPIRED.
     * licenseInfo must not be null.
     */
    public ExpiredLicenseException(SDKLicenseInfo licenseInfo) {
      super(licenseInfo);
      this.faultCode = ActivationException.LICENSE_EXPIRED;
    }
  }

}
