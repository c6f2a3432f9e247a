/*
 * Lease record with final fields, produced only by its Builder, carrying the validity window,
 * randomness values, signature and license details. build marks a lease offline and keeps the
 * window given. buildOnline replaces the window with now to four hours later and marks the lease
 * not offline. verifySignature rebuilds the signed text from stored fields, with the layout chosen
 * by fullValidation and offline, and checks it against the stored signature. isValidNow compares
 * the window with the clock. saveOffline and loadOffline move offline leases to and from
 * preferences, and loadOffline rejects any lease whose signature fails.
 */
package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class OfflineLease {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final Long leaseId;
  private final String clientId;
  private final String clientName;
  private final String clientRandomness;
  private final String serverRandomness;
  private final byte[] signature;
  /**
   * True only for leases made by build. It decides both the signature layout and whether
   * saveOffline stores the lease.
   */
  private final boolean offline;
  /**
   * Window read by isValidNow, verifySignature and toString without null checks, so a lease needs
   * both ends set before those calls.
   */
  private final Calendar validFrom, validUntil;
  private final String serverVersion;
  private final String licenseType;
  private final String serverGuid;
  private final List<String> zeroIds;
  private final List<String> seatIds;
  private final List<String> accountIds;
  private final String seatPoolType;
  /**
   * Starts true through the Builder; false switches verifySignature to the short message of client
   * id plus server randomness.
   */
  private final boolean fullValidation;
  private final boolean evaluationLicense;
  private final String clientVersion;
  private final Calendar licenseValidFrom;
  private final Calendar licenseValidUntil;
  private final Calendar offlineFrom;
  private final Calendar offlineUntil;

  /**
   * Setters store references as given with no checks, so the lists and signature array are shared
   * with the built lease rather than copied.
   */
  public static final class Builder {

    private Long leaseId;
    private String clientId;
    private String clientName;
    private String clientRandomness;
    private String serverRandomness;
    private byte[] signature;
    private String licenseType;
    private String serverGuid;
    private Calendar validFrom, validUntil;
    private Calendar licenseValidFrom, licenseValidUntil;
    private Calendar offlineFrom, offlineUntil;
    private String serverVersion;
    private List<String> zeroIds;
    private List<String> seatIds;
    private List<String> accountIds;
    private String seatPoolType;
    private boolean evaluationLicense;
    private String clientVersion;
    private boolean fullValidation;


    public Builder() {
      // fullValidation starts true; every other field keeps its Java default until set.
      this.fullValidation = true;
    }

    /**
     * Keeps whatever window was set, and the result counts as an offline lease.
     */
    public OfflineLease build() {
      return new OfflineLease(this, true);
    }

    /**
     * A lease built here is only valid for 4 hours from now.
     */
    public OfflineLease buildOnline() {
      // Overwrites any window set earlier, and the builder keeps it for later builds. For example,
      // a lease built at 10:00 runs until 14:00.
      validFrom = Calendar.getInstance();

      // A separate Calendar is needed because add mutates in place; adding to validFrom directly
      // would move the start as well.
      Calendar cal = Calendar.getInstance();
      cal.setTime(validFrom.getTime());
      cal.add(Calendar.HOUR, 4);
      validUntil = cal;

      return new OfflineLease(this, false);
    }

    public Builder setFullValidation(final boolean fullValidation) {
      this.fullValidation = fullValidation;
      return this;
    }

    public Builder setClientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public Builder setClientName(String clientName) {
      this.clientName = clientName;
      return this;
    }

    public Builder setLeaseId(Long leaseId) {
      this.leaseId = leaseId;
      return this;
    }

    public Builder setClientRandomness(String clientRandomness) {
      this.clientRandomness = clientRandomness;
      return this;
    }

    public Builder setServerRandomness(String serverRandomness) {
      this.serverRandomness = serverRandomness;
      return this;
    }

    public Builder setSignature(byte[] signature) {
      this.signature = signature;
      return this;
    }

    public Builder setClientVersion(String clientVersion) {
      this.clientVersion = clientVersion;
      return this;
    }

    public Builder setLicenseType(String licenseTypeStr) {
      this.licenseType = licenseTypeStr;
      return this;
    }

    public Builder setValidFrom(Calendar validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public Builder setValidUntil(Calendar validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public Builder setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
      return this;
    }

    public Builder setServerVersion(String serverVersion) {
      this.serverVersion = serverVersion;
      return this;
    }

    public Builder setZeroIds(List<String> zeroIds) {
      this.zeroIds = zeroIds;
      return this;
    }

    public Builder setSeatIds(List<String> seatIds) {
      this.seatIds = seatIds;
      return this;
    }

    public Builder setAccountIds(List<String> accountIds) {
      this.accountIds = accountIds;
      return this;
    }

    public Builder setSeatPoolType(String seatPoolType) {
      this.seatPoolType = seatPoolType;
      return this;
    }

    public Builder setEvaluationLicense(boolean evalStr) {
      this.evaluationLicense = evalStr;
      return this;
    }

    public Builder setLicenseValidFrom(final Calendar licenseValidFrom) {
      this.licenseValidFrom = licenseValidFrom;
      return this;
    }

    public Builder setLicenseValidUntil(final Calendar licenseValidUntil) {
      this.licenseValidUntil = licenseValidUntil;
      return this;
    }

    public Builder setOfflineFrom(final Calendar offlineFrom) {
      this.offlineFrom = offlineFrom;
      return this;
    }

    public Builder setOfflineUntil(final Calendar offlineUntil) {
      this.offlineUntil = offlineUntil;
      return this;
    }
  }


  /**
   * Private so leases come only from the Builder; each field is copied over as is.
   */
  private OfflineLease(Builder builder, boolean isOffline) {
    this.offline = isOffline;
    this.clientId = builder.clientId;
    this.clientName = builder.clientName;
    this.leaseId = builder.leaseId;
    this.clientVersion = builder.clientVersion;
    this.clientRandomness = builder.clientRandomness;
    this.serverRandomness = builder.serverRandomness;
    this.signature = builder.signature;
    this.licenseType = builder.licenseType;
    this.serverGuid = builder.serverGuid;
    this.serverVersion = builder.serverVersion;
    this.zeroIds = builder.zeroIds;
    this.seatIds = builder.seatIds;
    this.accountIds = builder.accountIds;
    this.seatPoolType = builder.seatPoolType;
    this.evaluationLicense = builder.evaluationLicense;
    this.licenseValidFrom = builder.licenseValidFrom;
    this.licenseValidUntil = builder.licenseValidUntil;
    this.offlineFrom = builder.offlineFrom;
    this.offlineUntil = builder.offlineUntil;
    this.validFrom = builder.validFrom;
    this.validUntil = builder.validUntil;
    this.fullValidation = builder.fullValidation;
  }

  public final Calendar getValidFrom() {
    return validFrom;
  }

  public final Calendar getValidUntil() {
    return validUntil;
  }

  public final String getClientVersion() {
    return clientVersion;
  }

  public final String formatValidUntil() {
    return CalendarUtil.formatDateTime(validUntil);
  }

  public final Long getLeaseId() {
    return leaseId;
  }

  public final String getClientId() {
    return clientId;
  }

  public final String getClientName() {
    return clientName;
  }

  public final String getClientRandomness() {
    return clientRandomness;
  }

  public final String getServerRandomness() {
    return serverRandomness;
  }

  /**
   * Returns the stored array itself, so a caller changing it changes what verifySignature checks.
   */
  public final byte[] getSignature() {
    return signature;
  }

  public final boolean isOffline() {
    return offline;
  }

  @Override
  public final String toString() {
    // Only some fields go into the text; the signature, client id and seat and account ids are
    // left out.
    final ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE);
    builder.append("leaseId", leaseId).append("offline", offline).append("clientRandomness", clientRandomness);
    builder.append("serverRandomness", serverRandomness);
    builder.append("validFrom", validFrom.getTime());
    builder.append("validUntil", validUntil.getTime());
    builder.append("serverGuid", serverGuid);
    builder.append("serverVersion", serverVersion);
    builder.append("zeroIds", zeroIds);
    builder.append("seatPoolType", seatPoolType);
    builder.append("evaluationLicense", evaluationLicense);
    builder.append("licenseValidFrom", licenseValidFrom);
    builder.append("licenseValidUntil", licenseValidUntil);
    return builder.toString();
  }

  /**
   * Picks one of three message builders: the simple one when fullValidation is off, buildResponse
   * with the window for offline leases, and buildOfflineResponse without the window otherwise. It
   * then verifies the UTF-8 bytes of that message against the stored signature.
   */
  public final boolean verifySignature() {
    String message = null;
    if (!fullValidation) {
      message = LicensingResponses.buildSimpleResponse(clientId, serverRandomness);
    } else {
      if (offline) {
        message = LicensingResponses.buildResponse(
            clientId,
            validFrom.getTimeInMillis(),
            validUntil.getTimeInMillis(),
            clientRandomness,
            serverRandomness);
      } else {
        message = LicensingResponses.buildOfflineResponse(
            clientId,
            clientRandomness,
            serverRandomness);
      }
    }

    return SignatureVerifier.verifySignature(message.getBytes(StandardCharsets.UTF_8), signature);
  }

  /**
   * Valid only when now lies within validFrom..validUntil, both ends included, and validUntil is
   * no more than six months ahead. For example, a window ending seven months from now fails even
   * if now is inside it.
   */
  public final boolean isValidNow() {
    boolean result = true;
    long millis = System.currentTimeMillis();
    long from = validFrom.getTimeInMillis();
    long until = validUntil.getTimeInMillis();

    if (millis < from || millis > until || validForMoreThanSixMonths()) {
      result = false;
    }

    // The branches are exclusive: a time before or after the window is only logged. The date error
    // is marked only when now is inside the window but the window ends too far ahead.
    if (millis < from) {
      LOG.info("(license not valid because current time is *before* validity window)");
    } else if (millis > until) {
      LOG.info("(license not valid because current time is *after* validity window)");
    } else if (validForMoreThanSixMonths()) {
      LicensePreferences.getInstance().markDateUtilError();
    }

    return result;
  }

  /**
   * Uses the clock at call time; a window ending exactly six months from now does not count, since
   * before is strict.
   */
  private boolean validForMoreThanSixMonths() {
    final Calendar cal = Calendar.getInstance();
    cal.add(Calendar.MONTH, 6);

    // true if the validity window ends later than 6 months from now
    return cal.before(validUntil);
  }

  public final void saveOffline() {
    // An online lease is logged and dropped, leaving the stored data unchanged.
    if (!offline) {
      LOG.info("Not saving LSLicenseDto that is not an offline lease!");
      return;
    }
    LicensePreferences.getInstance().saveLease(this);
  }

  /**
   * Returns null both when nothing is stored and when the stored lease's signature fails. Time
   * validity is not checked here.
   */
  public static OfflineLease loadOffline() {
    OfflineLease dto = LicensePreferences.getInstance().readLease();
    if (dto == null) {
      return null;
    }
    boolean isValid = dto.verifySignature();
    if (!isValid) {
      LOG.warnEcho("Signature validation for offline lease information FAILED! Unable use the offline lease.");
      return null;
    }
    return dto;
  }

  public final Calendar getLicenseValidFrom() {
    return licenseValidFrom;
  }

  public final Calendar getLicenseValidUntil() {
    return licenseValidUntil;
  }

  public final Calendar getOfflineFrom() {
    return offlineFrom;
  }

  public final Calendar getOfflineUntil() {
    return offlineUntil;
  }

  /**
   * Returns the list held since building, not a copy.
   */
  public final List<String> getZeroIds() {
    return zeroIds;
  }

  public final List<String> getSeatIds() {
    return seatIds;
  }

  public final List<String> getAccountIds() {
    return accountIds;
  }

  public final String getLicenseType() {
    return licenseType;
  }

  public final String getServerGuid() {
    return serverGuid;
  }

  public final String getServerVersion() {
    return serverVersion;
  }

  public final String getSeatPoolType() {
    return seatPoolType;
  }

  public final boolean isEvaluationLicense() {
    return evaluationLicense;
  }
}
