/*
 * Holds one snapshot of licensing state for the client: an optional license, an optional error
 * message and an optional activation status, plus a loading flag set only by
 * createInitialLoadingStatus. The public constructors cover the shapes that arise, namely a
 * license alone, a license with an error, a license with a pending activation status whose message
 * becomes the error, or an activation exception with no license. The query methods derive
 * validity, expiry and evaluation state from these fields. equals compares licenses field by
 * field, treating dates that fall on the same day as equal, so a caller can tell whether a fresh
 * status differs from the cached one.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicenseType;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * Serves for Licensing status transfer. Immutable datatype.
 */
public class LicensingStatus {

  @Nullable
  public final Licensing.SDKLicenseInfo license;
  /**
   * Null means no error; any non-null value makes isValid false even when the license itself is
   * valid.
   */
  public final LicensingMessage errorMessage;
  public final ActivationStatus activationStatus;

  public LicensingStatus(Licensing.SDKLicenseInfo license, @NotNull ActivationStatus pendingStatus) {
    this(license, pendingStatus.getMessage(), pendingStatus, false);
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license) {
    this(license, null, null, false);
  }

  public LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage) {
    this(license, errorMessage, null, false);
  }

  public LicensingStatus(Licensing.ActivationException ex) {
    // Built from an activation exception: no license, the exception's message as the error, and
    // its fault code and fault string as the activation status.
    this(null, ex.getErrorMessage(), new ActivationStatus(ex.getFaultCode(), JRebelLicensing.getActivationExceptionFaultString(ex)), false);
  }

  private LicensingStatus(Licensing.SDKLicenseInfo license, LicensingMessage errorMessage, ActivationStatus status, boolean loading) {
    this.license = license;
    this.errorMessage = errorMessage;
    activationStatus = status;
    isLoading = loading;
  }

  /**
   * Creates instance of loading aka initial status. It differs from everything else.
   */
  public static LicensingStatus createInitialLoadingStatus() {
    // The only path that sets isLoading to true; it also carries a non-null message, so hasError
    // is true and isValid false.
    return new LicensingStatus(null, new LicensingMessage("Checking license status..."), null, true);
  }

  public boolean isLoading() {
    return isLoading;
  }

  public boolean hasLicense() {
    return license != null;
  }

  public boolean hasServerLicense() {
    return hasLicense() && LicenseSource.SERVER == license.getLicenseSource();
  }

  public boolean hasValidLicenseType() {
    // True for any license whose source is not NONE, whether or not the license is valid.
    return hasLicense() && license.getLicenseSource() != LicenseSource.NONE;
  }

  public boolean hasError() {
    return errorMessage != null;
  }

  public boolean isValid() {
    return !hasError() && hasLicense() && license.isValid();
  }

  public boolean isExpired() {
    if (license != null && license.getValidUntil() != null) {
      // An end date takes priority: expiry is judged against the current time even if an error
      // message is set.
      return license.getValidUntil().before(Calendar.getInstance());
    }
    // Without an end date, only the specific expired message counts as expired.
    return JRebelLicensing.MSG_LICENSE_EXPIRED.equals(errorMessage);
  }

  public boolean isEvaluation() {
    return license != null && LicenseType.EVALUATION == license.getLicenseType();
  }

  /**
   * Returns null if this is not an evaluation with an end date.
   */
  public Integer evaluationExpiryDays() {
    // Callers must ensure a license is present, because license is dereferenced without a null
    // check.
    if (LicenseType.EVALUATION == license.getLicenseType() && license.getValidUntil() != null) {
      long validUntil = license.getValidUntil().getTimeInMillis();
      // +1 to round up , e.g. 23 days and 15hours is 24 days to us
      long days = TimeUnit.MILLISECONDS.toDays(validUntil - System.currentTimeMillis()) + 1;

      return (int) days;
    }

    return null;
  }

  /**
   * The license when there is one without an error, else the error's text.
   */
  public Either<String, Licensing.SDKLicenseInfo> toEither() {
    // Any error sends the result to the left, even when a license is present.
    if (license != null && errorMessage == null) return Either.right(license);
    // With neither a license nor an error, the left value is null.
    return Either.left(errorMessage == null ? null : errorMessage.getText());
  }

  @Override
  public String toString() {
    return "LicensingStatus [ hasLicense = "
        + hasLicense() + "; hasValidLicenseType=" + hasValidLicenseType()
        + "; isValid=" + isValid() + "; isExpired=" + isExpired()
        + "; errorMessage = '" + errorMessage
        + "'; activationStatus=" + activationStatus
        + "; ]";
  }

  public boolean hasActivationStatus() {
    return activationStatus != null;
  }

  public ActivationStatus getActivationStatus() {
    return activationStatus;
  }

  public boolean isActivationPending() {
    return activationStatus != null && activationStatus.isPending();
  }

  /*
   * Compares licenses field by field.
   */
  private static boolean licenseEquals(@NotNull Licensing.SDKLicenseInfo mine, @NotNull Licensing.SDKLicenseInfo other) {
    // Checks run from cheap flags to strings, returning at the first mismatch.
    if (mine.isValid() != other.isValid()) return false;
    if (mine.getLicenseType() != other.getLicenseType()) return false;
    if (mine.getLicenseSource() != other.getLicenseSource()) return false;
    if (mine.isOfflineLease() != other.isOfflineLease()) return false;
    if (!calendarsAreEqual(mine.getValidFrom(), other.getValidFrom())) return false;
    if (!calendarsAreEqual(mine.getValidUntil(), other.getValidUntil())) return false;
    if (!areEqual(mine.getLicenseeName(), other.getLicenseeName())) return false;
    if (!areEqual(mine.getLicenseeOrganization(), other.getLicenseeOrganization())) return false;
    if (!areEqual(mine.getEMail(), other.getEMail())) return false;
    if (!areEqual(mine.getLicenseLocation(), other.getLicenseLocation())) return false;
    if (!areEqual(mine.getLicenseFile(), other.getLicenseFile())) return false;
    if (!areEqual(mine.getAdditionalInfo(), other.getAdditionalInfo())) return false;
    if (!areEqual(mine.getErrorMessage(), other.getErrorMessage())) return false;
    if (!areEqual(mine.getUid(), other.getUid())) return false;
    if (!areEqual(mine.getGuid(), other.getGuid())) return false;
    if (!areEqual(mine.getOrderId(), other.getOrderId())) return false;

    // no need to compare extra

    return true;
  }

  private static boolean calendarsAreEqual(Calendar c1, Calendar c2) {
    // Two nulls are equal; a null and a non-null are not.
    if (c1 == null || c2 == null) return (c1 == c2);

    // Only the year and day of year are compared, so two times on the same calendar day are equal
    // regardless of hour.
    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
        && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof LicensingStatus)) return false;

    LicensingStatus other = (LicensingStatus) o;
    // The same reference, including both null, skips the field-by-field comparison.
    if (license != other.license) {
      if (license == null) return false;
      if (other.license == null) return false;
      if (!licenseEquals(license, other.license)) return false;
    }
    if (!areEqual(errorMessage, other.errorMessage)) return false;
    // isLoading is not compared, so a loading status equals a non-loading one with the same
    // fields.
    if (activationStatus != other.activationStatus) {
      if (activationStatus == null) return false;
      if (!activationStatus.equals(other.activationStatus)) return false;
    }

    return true;
  }

  private static boolean areEqual(Object o1, Object o2) {
    return Objects.equals(o1, o2);
  }

  @Override
  public int hashCode() {
    // Always throws, so instances cannot be used as keys in hash-based collections.
    throw new UnsupportedOperationException("Implement when you need it");
  }

  private final boolean isLoading;
}
