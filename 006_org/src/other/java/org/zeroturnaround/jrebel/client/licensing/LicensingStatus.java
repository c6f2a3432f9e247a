/*
 * Immutable snapshot of an SDK license, an error message, an activation status and a loading flag;
 * every public constructor and createInitialLoadingStatus pass through one private constructor. A
 * status is valid only when it has no error and holds a license the SDK reports as valid. equals
 * compares licenses field by field with dates truncated to the day, so two reads taken at
 * different times on the same day compare equal.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.ObjectUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

public class LicensingStatus {

	public final Licensing.SDKLicenseInfo license;

	public final LicensingMessage errorMessage;

	public final ActivationStatus activationStatus;

	private final boolean isLoading;

	/**
	 * The error message is taken from the pending status itself.
	 */
	public LicensingStatus(Licensing.SDKLicenseInfo license, @NotNull ActivationStatus pendingStatus) {
		this(license, pendingStatus.getMessage(), pendingStatus, false);
	}

	public LicensingStatus(Licensing.SDKLicenseInfo license) {
		this(license, null, null, false);
	}

	public LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage) {
		this(license, errorMessage, null, false);
	}

	/**
	 * No license is kept; the ActivationStatus pairs the fault code with the fault string from
	 * JRebelLicensing.
	 */
	public LicensingStatus(Licensing.ActivationException ex) {
		this(null, ex.getErrorMessage(), new ActivationStatus(ex.getFaultCode(), JRebelLicensing.getActivationExceptionFaultString(ex)), false);
	}

	private LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage, ActivationStatus status, boolean loading) {
		this.license = license;
		this.errorMessage = errorMessage;
		this.activationStatus = status;
		this.isLoading = loading;
	}

	public static LicensingStatus createInitialLoadingStatus() {
		// The only path that sets isLoading; because the placeholder message counts as an error,
		// isValid is false while loading.
		return new LicensingStatus(null, new LicensingMessage("Checking license status..."), null, true);
	}

	public boolean isLoading() {
		return isLoading;
	}

	public boolean hasLicense() {
		return license != null;
	}

	public boolean hasServerLicense() {
		// Only license source 3 counts here, while hasValidLicenseType accepts any source other
		// than 0.
		return hasLicense() && 3 == license.getLicenseSource();
	}

	public boolean hasValidLicenseType() {
		return hasLicense() && (license.getLicenseSource() != 0);
	}

	public boolean hasError() {
		return errorMessage != null;
	}

	public boolean isValid() {
		return !hasError() && hasLicense() && license.isValid();
	}

	public boolean isExpired() {
		if (license != null && license.getValidUntil() != null) {
			// Expired means the end date is strictly before the current moment.
			return license.getValidUntil().before(Calendar.getInstance());
		} else {
			// without an end date, rely on the expiry message
			return JRebelLicensing.MSG_LICENSE_EXPIRED.equals(errorMessage);
		}
	}

	public boolean isEvaluation() {
		return license != null && 129 == license.getLicenseType();
	}

	public Integer evaluationExpiryDays() {
		// Callers must pass a non-null license. Example: 36 hours left, toDays truncates 1.5 to 1,
		// plus 1 gives 2; 12 hours past gives toDays of 0, so the result is 1.
		if (129 == license.getLicenseType() && license.getValidUntil() != null) {
			long validUntil = license.getValidUntil().getTimeInMillis();
			long days = TimeUnit.MILLISECONDS.toDays(validUntil - System.currentTimeMillis());

			return (int) (days + 1);
		}
		return null;
	}

	@Override
	public String toString() {
		return "LicensingStatus [ hasLicense = " + hasLicense()
				+ "; hasValidLicenseType=" + hasValidLicenseType()
				+ "; isValid=" + isValid()
				+ "; isExpired=" + isExpired()
				+ "; errorMessage = '" + errorMessage + "'; "
				+ "activationStatus=" + activationStatus + "; "
				+ "]";
	}

	public boolean hasActivationStatus() {
		return activationStatus != null;
	}

	public ActivationStatus getActivationStatus() {
		return activationStatus;
	}

	/**
	 * Validity and the license's own error message are compared as well, so a license that changes
	 * only in those still counts as different.
	 */
	private static boolean licenseEquals(@NotNull Licensing.SDKLicenseInfo mine, @NotNull Licensing.SDKLicenseInfo other) {
		if (mine.isValid() != other.isValid()) {
			return false;
		}
		if (mine.getLicenseType() != other.getLicenseType()) {
			return false;
		}
		if (mine.getLicenseSource() != other.getLicenseSource()) {
			return false;
		}
		if (mine.isOfflineLease() != other.isOfflineLease()) {
			return false;
		}
		if (!calendarsAreEqual(mine.getValidFrom(), other.getValidFrom())) {
			return false;
		}
		if (!calendarsAreEqual(mine.getValidUntil(), other.getValidUntil())) {
			return false;
		}
		if (!areEqual(mine.getLicenseeName(), other.getLicenseeName())) {
			return false;
		}
		if (!areEqual(mine.getLicenseeOrganization(), other.getLicenseeOrganization())) {
			return false;
		}
		if (!areEqual(mine.getEMail(), other.getEMail())) {
			return false;
		}
		if (!areEqual(mine.getLicenseLocation(), other.getLicenseLocation())) {
			return false;
		}
		if (!areEqual(mine.getLicenseFile(), other.getLicenseFile())) {
			return false;
		}
		if (!areEqual(mine.getAdditionalInfo(), other.getAdditionalInfo())) {
			return false;
		}
		if (!areEqual(mine.getErrorMessage(), other.getErrorMessage())) {
			return false;
		}
		if (!areEqual(mine.getUid(), other.getUid())) {
			return false;
		}
		if (!areEqual(mine.getGuid(), other.getGuid())) {
			return false;
		}
		if (!areEqual(mine.getOrderId(), other.getOrderId())) {
			return false;
		}

		return true;
	}

	/**
	 * Compares the two calendars truncated to the day.
	 */
	private static boolean calendarsAreEqual(Calendar c1, Calendar c2) {
		// Example: 09:00 and 17:30 on the same date are equal; two nulls are equal, and null
		// against a date is not.
		final Calendar c1t = truncate(c1);
		final Calendar c2t = truncate(c2);
		return areEqual(c1t, c2t);
	}

	private static Calendar truncate(Calendar cal) {
		if (cal == null) {
			return null;
		}
		return DateUtils.truncate(cal, Calendar.DATE);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LicensingStatus)) {
			return false;
		}

		final LicensingStatus other = (LicensingStatus) o;

		// Checking references first covers the case where both are null; when exactly one is null
		// the statuses differ.
		if (license != other.license) {
			if (license == null) {
				return false;
			} else if (other.license == null) {
				return false;
			} else if (!licenseEquals(license, other.license)) {
				return false;
			}
		}

		if (!areEqual(errorMessage, other.errorMessage)) {
			return false;
		}

		// A null activation status equals only null; when this one is non-null, its own equals
		// decides.
		if (activationStatus != other.activationStatus) {
			if (activationStatus == null) {
				return false;
			} else if (!activationStatus.equals(other.activationStatus)) {
				return false;
			}
		}

		return true;
	}

	private static boolean areEqual(final Object o1, final Object o2) {
		// ObjectUtils.equals treats two nulls as equal and a null against a non-null as unequal.
		return ObjectUtils.equals(o1, o2);
	}

	@Override
	public int hashCode() {
		throw new UnsupportedOperationException("Implement when you need it");
	}
}
