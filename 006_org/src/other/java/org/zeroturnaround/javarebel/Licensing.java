/*
 * Declares the licensing service contract together with its error and license-data types.
 * ActivationException carries a numeric fault code, optional license info and a LicensingMessage.
 * Its text is the caller's message when that message is non-blank, otherwise a fixed English
 * translation of the code. Static helpers classify codes, such as the managed-license activation
 * states. SDKLicenseInfo exposes a license's source, type, validity dates, licensee and seat data,
 * with the source and type given as int constants.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public interface Licensing {
	/**
	 * A checked exception whose fault code, not its class, identifies the failure; callers branch
	 * on getFaultCode.
	 */
	class ActivationException extends Exception {
		private static final long serialVersionUID = 642L;

		/**
		 * Fault codes; translateFaultCode maps each one it knows to user-facing text.
		 */
		public final static int TEMP_FILE_WRITE = 1;
		public final static int LICENSE_FILE_WRITE = 2;
		public final static int INVALID_LICENSE = 3;
		public final static int PROPERTIES_FILE_WRITE = 4;
		public final static int LS_CONNECT_FAILURE = 5;
		public final static int LS_NOT_CONFIGURED = 6;
		public final static int INVALID_KEY_STRING = 7;
		public final static int LICENSE_EXPIRED = 9;
		public final static int FILE_DOES_NOT_EXIST = 11;
		public final static int REBEL_CLIENT_PENDING = 12;
		public final static int REBEL_CLIENT_CONFIRMED = 13;
		public final static int REBEL_CLIENT_TIMED_OUT = 14;
		public final static int CONFIRMATION_EMAIL_FAILED = 15;
		public final static int REBEL_CLIENT_ACTIVATED = 16;
		public final static int REBEL_CLIENT_NEW = 17;
		public final static int TRIAL_LICENSE_EXPIRED = 18;
		public final static int TRIAL_RECORD_FOUND = 19;
		public final static int LS_CONNECT_FAILURE_GO_ONLINE_FAILED = 20;
		public final static int LS_OFFLINE_SEAT_EXISTS = 21;
		public final static int LS_ACTIVATION_WITHIN_LIMIT = 22;
		public final static int REBEL_USER_BLOCKED = 23;
		public final static int OFFLINE_LEASES_FORBIDDEN = 25;

		/**
		 * Kept protected and non-final so a subclass can replace the code after the superclass
		 * constructor has run.
		 */
		protected int faultCode;
		protected SDKLicenseInfo licenseInfo;
		/**
		 * Never null: the full constructor substitutes a message built from the computed text when
		 * none is given.
		 */
		private final LicensingMessage message;

		/**
		 * Always reports INVALID_LICENSE and takes its text from the license info, which therefore
		 * must be non-null.
		 */
		public ActivationException(SDKLicenseInfo licenseInfo) {
			this(INVALID_LICENSE, null, licenseInfo.getErrorMessage(), licenseInfo);
		}

		public ActivationException(int faultCode, Exception e) {
			this(faultCode, e, null);
		}

		public ActivationException(int faultCode, Exception e, LicensingMessage errorMessage) {
			this(faultCode, e, errorMessage, null);
		}

		public ActivationException(int faultCode, Exception e, LicensingMessage errorMessage, SDKLicenseInfo licenseInfo) {
			// The text is computed statically because it has to be passed to super before any
			// field is assigned.
			super(getMessage(errorMessage, faultCode, licenseInfo), e);
			this.faultCode = faultCode;
			this.licenseInfo = licenseInfo;
			// getMessage here is Throwable's, i.e. the text computed above. For example, code 5
			// with no message yields "Error connecting to License Server." as both the exception
			// message and the LicensingMessage. A blank but non-null errorMessage is kept as is,
			// even though the exception's own message comes from the code.
			this.message = (errorMessage == null ? new LicensingMessage(getMessage()) : errorMessage);
		}

		public LicensingMessage getErrorMessage() {
			return message;
		}

		public String getErrorText() {
			return message.getText();
		}

		/**
		 * A null or blank message falls through to the code translation.
		 */
		private static String getMessage(LicensingMessage errorMessage, int faultCode, SDKLicenseInfo licenseInfo) {
			return (errorMessage != null && !errorMessage.isBlank() ? errorMessage.getText() : translateFaultCode(faultCode, licenseInfo));
		}

		public int getFaultCode() {
			return faultCode;
		}

		public SDKLicenseInfo getLicenseInfo() {
			return licenseInfo;
		}

		/**
		 * Null-safe wrapper: a missing exception counts as not pending.
		 */
		public static boolean isManagedLicensePendingException(ActivationException ae) {
			if (ae == null) {
				return false;
			}
			int code = ae.getFaultCode();
			return isManagedLicensePendingCode(code);
		}

		/**
		 * True for four of the rebel-client codes: activated, confirmed, pending and timed out.
		 * REBEL_CLIENT_NEW is not among them.
		 */
		public static boolean isManagedLicensePendingCode(int code) {
			switch (code) {
				case Licensing.ActivationException.REBEL_CLIENT_ACTIVATED:
				case Licensing.ActivationException.REBEL_CLIENT_CONFIRMED:
				case Licensing.ActivationException.REBEL_CLIENT_PENDING:
				case Licensing.ActivationException.REBEL_CLIENT_TIMED_OUT:
					return true;
				default:
					return false;
			}
		}

		/**
		 * Unlike isManagedLicensePendingException, there is no null check here, so ae must be
		 * non-null.
		 */
		public static boolean isWithinPreviousActivationLimit(ActivationException ae) {
			return ae.getFaultCode() == Licensing.ActivationException.LS_ACTIVATION_WITHIN_LIMIT;
		}

		/**
		 * Codes without a case, such as 17 or 25, reach the default branch. There an expired
		 * evaluation license gets the trial-expired text. Anything else falls through to the
		 * generic text, e.g. code 17 with null license info gives "An internal license error(17)
		 * occurred".
		 */
		private static String translateFaultCode(int faultCode, SDKLicenseInfo licenseInfo) {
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
					return "Failed to contact License Server. Offline seat not removed. Refer to License Server manual for <a href=\"http://manuals.vendor.example/license-server/jrebel-configuration.html#delete-offline\">forced offline seat deletion</a>.";
				case LS_OFFLINE_SEAT_EXISTS:
					return "Cannot reactivate JRebel with an active offline seat. Deactivate offline seat (go online) to return it to the License Server.";
				case LS_ACTIVATION_WITHIN_LIMIT:
					return "Activation failed. Previous activation less than 1h ago.";
				case REBEL_USER_BLOCKED:
					return "User blocked. Contact License Server administrator.";
				default:
					// Expiry is checked against the current time, so the same license info can
					// change result between calls.
					if ((licenseInfo != null) && ((licenseInfo.getLicenseType() == SDKLicenseInfo.LICENSE_TYPE_EVALUATION) && licenseInfo.getValidUntil().before(Calendar.getInstance()))) {
						return "You have already used up your 14-day JRebel trial period. \nTo extend the period, please contact sales@vendor.example";
					}
			}

			return "An internal license error(" + faultCode + ") occurred";
		}
	}

	/**
	 * The superclass sets INVALID_LICENSE and picks the text first; only the code is then
	 * replaced. So with a blank license error message the text stays "Invalid license." while
	 * getFaultCode returns LICENSE_EXPIRED.
	 */
	class ExpiredLicenseException extends ActivationException {
		private static final long serialVersionUID = 642L;

		public ExpiredLicenseException(SDKLicenseInfo licenseInfo) {
			super(licenseInfo);
			this.faultCode = LICENSE_EXPIRED;
		}
	}

	/**
	 * Serializable snapshot of a license. Source constants take the values 0, 3 and 4, and type
	 * constants run from 128 to 136; the default branch of translateFaultCode compares
	 * getLicenseType against LICENSE_TYPE_EVALUATION.
	 */
	interface SDKLicenseInfo extends Serializable
	{
		int LICENSE_SOURCE_NONE = 0;

		int LICENSE_SOURCE_LSERVER2 = 3;

		int LICENSE_SOURCE_FILE = 4;

		int LICENSE_TYPE_UNLICENSED = 128;

		int LICENSE_TYPE_EVALUATION = 129;

		int LICENSE_TYPE_PERSONAL = 130;

		int LICENSE_TYPE_BASE = 131;

		int LICENSE_TYPE_ENTERPRISE = 132;

		int LICENSE_TYPE_FLOATING = 133;

		int LICENSE_TYPE_DEDICATED = 134;

		int LICENSE_TYPE_FULL = 135;

		int LICENSE_TYPE_MANAGED = 136;

		int getLicenseSource();

		int getLicenseType();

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

		/**
		 * UID of the currently activated license.
		 */
		String getUid();

		/**
		 * Client guid of the currently activated license.
		 */
		String getGuid();

		/**
		 * Order id of the currently activated license.
		 */
		String getOrderId();

		/**
		 * Returns the value of the given extra property.
		 *
		 * @param key - the key of the extra property
		 */
		String getExtra(String key);

		/**
		 * Sets extra properties.
		 */
		void setExtra(Properties extras);

		/**
		 * Sets a single extra property.
		 */
		void setExtra(final String key, final String value);

		boolean areSeatsUnlimited();

		int getNumberOfSeats();

		String getTypeAsString();

		String getSourceAsString();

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

	SDKLicenseInfo getCurrentLicense() throws Licensing.ActivationException;

	SDKLicenseInfo activateFromKey(String key, String email) throws Licensing.ActivationException, Licensing.ExpiredLicenseException;

	SDKLicenseInfo activateFromFile(File file) throws ActivationException;

	void goOnline() throws ActivationException;

	void goOffline(int days) throws ActivationException;

	void goOfflineAuto(int days) throws ActivationException;

	/**
	 * Returns the status as an ActivationException instead of throwing it, so it can be passed to
	 * isManagedLicensePendingException, which also accepts null.
	 */
	ActivationException getPendingStatus();

	void wasEvalHere() throws ActivationException;

	void getTrialEnd() throws ActivationException;

	String getGuid();

	void checkLicenseServerAvailability() ;
}
