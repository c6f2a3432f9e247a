/*
 * Holds one lease from the license server, built through Builder either as an offline lease, whose
 * window comes from the builder, or as an online lease valid for one hour from build time.
 * verifySignature rebuilds the signed text from the lease fields and checks it against the stored
 * signature. isValidNow checks the current time against the window and rejects windows ending over
 * six months ahead. Only offline leases are saved to LeaseStorage, and load returns a stored lease
 * only when its signature verifies.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class OfflineLease {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Set by the build method chosen, not by a setter; it decides whether save stores the lease and
   * which payload verifySignature checks.
   */
  private final boolean offline;
  private final String productId;
  private final String clientId;
  private final Long leaseId;
  private final String clientRandomness;
  private final String serverRandomness;
  private final byte[] signature;
  private final String clientVersion;
  private final String deviceId;

  private final Calendar validFrom;
  private final Calendar validUntil;
  private final Calendar limitedFrom;
  private final Calendar limitedUntil;

  private final String serverGuid;
  private final String serverVersion;
  private final List<String> zeroIds;
  private final List<String> extraZeroIds;
  private final String seatPoolType;
  private final boolean evaluationLicense;
  private final boolean autoRenew;
  /**
   * False selects the short payload of product id and server randomness; the builder defaults it
   * to true.
   */
  private final boolean fullSignature;

  /**
   * Assigns the builder's references directly, so the Calendar, List and array objects are shared
   * with the builder.
   */
  private OfflineLease(Builder builder, boolean offline) {
    this.offline = offline;
    productId = builder.productId;
    clientId = builder.clientId;
    leaseId = builder.leaseId;
    clientVersion = builder.clientVersion;

    clientRandomness = builder.clientRandomness;
    serverRandomness = builder.serverRandomness;
    signature = builder.signature;
    deviceId = builder.deviceId;
    serverGuid = builder.serverGuid;
    serverVersion = builder.serverVersion;
    zeroIds = builder.zeroIds;
    extraZeroIds = builder.extraZeroIds;
    seatPoolType = builder.seatPoolType;
    evaluationLicense = builder.evaluationLicense;
    autoRenew = builder.autoRenew;

    limitedFrom = builder.limitedFrom;
    limitedUntil = builder.limitedUntil;
    validFrom = builder.validFrom;
    validUntil = builder.validUntil;
    fullSignature = builder.fullSignature;
  }

  public Calendar getValidFrom() {
    return this.validFrom;
  }

  public Calendar getValidUntil() {
    return this.validUntil;
  }

  public String getClientVersion() {
    return this.clientVersion;
  }

  public String formatValidUntil() {
    return LeaseDateFormatter.format(this.validUntil);
  }

  public Long getLeaseId() {
    return this.leaseId;
  }

  public String getProductId() {
    return this.productId;
  }

  public String getClientId() {
    return this.clientId;
  }

  public String getClientRandomness() {
    return this.clientRandomness;
  }

  public String getServerRandomness() {
    return this.serverRandomness;
  }

  public byte[] getSignature() {
    return this.signature;
  }

  public boolean isOffline() {
    return this.offline;
  }

  public String getDeviceId() {
    return this.deviceId;
  }

  public String getServerGuid() {
    return this.serverGuid;
  }

  public String getServerVersion() {
    return this.serverVersion;
  }

  public List<String> getZeroIds() {
    return this.zeroIds;
  }

  public List<String> getExtraZeroIds() {
    return this.extraZeroIds;
  }

  public String getSeatPoolType() {
    return this.seatPoolType;
  }

  public boolean isEvaluationLicense() {
    return this.evaluationLicense;
  }

  public boolean isAutoRenew() {
    return this.autoRenew;
  }

  @Override
  public String toString() {
    // Prints only some fields, leaving out the signature and ids; validFrom and validUntil must be
    // non-null here.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE) //
      .append("leaseId", leaseId) //
      .append("offline", offline) //
      .append("clientRandomness", clientRandomness) //
      .append("serverRandomness", serverRandomness) //
      .append("validFrom", validFrom.getTime()) //
      .append("validUntil", validUntil.getTime()) //
      .append("serverGuid", serverGuid) //
      .append("serverVersion", serverVersion) //
      .append("zeroIds", zeroIds) //
      .append("seatPoolType", seatPoolType) //
      .append("evaluationLicense", evaluationLicense) //
      .toString();
  }

  /**
   * Has three payload shapes. Without full signature it uses product id and server randomness.
   * Full and offline adds both window times in milliseconds and the client randomness. Full and
   * online uses product id and both randomness values. The text is encoded with the platform
   * default charset before the check.
   */
  public boolean verifySignature() {
    final String text;
    if (!fullSignature) {
      text = SignedPayloadBuilder.build(productId, serverRandomness);
    } else if (offline) {
      text = SignedPayloadBuilder.build(productId, validFrom.getTimeInMillis(), validUntil.getTimeInMillis(), clientRandomness, serverRandomness);
    } else {
      text = SignedPayloadBuilder.build(productId, clientRandomness, serverRandomness);
    }
    return SignatureVerifier.verify(text.getBytes(), signature);
  }

  /**
   * Both bounds are inclusive, so now equal to validUntil still counts as valid. Only the
   * too-far-ahead case touches storage: a lease running from yesterday to eight months ahead calls
   * LeaseStorage.clearExpired and returns false, while the other failures only log.
   */
  public boolean isValidNow() {
    long now = System.currentTimeMillis();
    long fromTime = validFrom.getTimeInMillis();
    long toTime = validUntil.getTimeInMillis();
    if (now < fromTime || now > toTime || isValidUntilTooFarAhead()) {
      if (now < fromTime) {
        logger.info("(license not valid because current time is *before* validity window)");
      } else if (now > toTime) {
        logger.info("(license not valid because current time is *after* validity window)");
      } else if (isValidUntilTooFarAhead()) {
        LeaseStorage.clearExpired();
      }
      return false;
    }
    return true;
  }

  // True when the lease ends more than six months from now
  private boolean isValidUntilTooFarAhead() {
    Calendar someTimeFromNow = Calendar.getInstance();
    // Adds calendar months, so the last day of August moves to the last day of February.
    someTimeFromNow.add(Calendar.MONTH, 6);
    return someTimeFromNow.before(validUntil);
  }

  public void save() {
    if (!offline) {
      logger.info("Not saving LSLicenseDto that is not an offline lease!");
    } else {
      LeaseStorage.saveLease(this);
    }
  }

  /**
   * Checks only the signature, not the time window, which the LeaseUpdater loader checks
   * separately.
   */
  public static OfflineLease load() {
    OfflineLease o = LeaseStorage.loadLease();
    if (o != null && !o.verifySignature()) {
      logger.warnEcho("Signature validation for offline lease information FAILED! Unable use the offline lease.");
      return null;
    }
    return o;
  }

  public Calendar getLimitedFrom() {
    return this.limitedFrom;
  }

  public Calendar getLimitedUntil() {
    return this.limitedUntil;
  }
  
  /**
   * Integer division truncates, so a window of 7 days and 23 hours gives 7. Online leases return
   * -1 whatever their window.
   */
  public int getDurationDays() {
    if (offline) {
      return (int)((validUntil.getTimeInMillis() - validFrom.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
    } else {
      return -1;
    }
  }

  /**
   * Each build call reads the current field values, so one builder can produce several leases.
   */
  public static final class Builder {

    private String productId;
    private String clientId;
    private Long leaseId;
    private String clientRandomness;
    private String serverRandomness;
    private byte[] signature;
    private String clientVersion;
    private String deviceId;
    private Calendar validFrom;
    private Calendar validUntil;
    private Calendar limitedFrom;
    private Calendar limitedUntil;
    private String serverGuid;
    private String serverVersion;
    private List<String> zeroIds;
    private List<String> extraZeroIds;
    private String seatPoolType;
    private boolean evaluationLicense;
    private boolean autoRenew;
    private boolean fullSignature = true;

    /**
     * Uses validFrom and validUntil exactly as set, and isValidNow and toString need both to be
     * non-null.
     */
    public OfflineLease buildOffline() {
      return new OfflineLease(this, true);
    }

    // Online leases are valid for one hour from now
    public OfflineLease buildOnline() {

      // Overwrites any window set earlier with one running from now to one hour later. The values
      // stay in the builder, so a later buildOffline on it keeps this window.
      validFrom = Calendar.getInstance();
      // A separate Calendar is shifted so that validFrom itself stays at now.
      Calendar preset = Calendar.getInstance();
      preset.setTime(validFrom.getTime());
      preset.add(Calendar.HOUR, 1);

      validUntil = preset;
      return new OfflineLease(this, false);
    }

    public Builder setFullSignature(boolean fullSignature) {
      this.fullSignature = fullSignature;
      return this;
    }
    public Builder setProductId(String s) {
      productId = s;
      return this;
    }

    public Builder setClientId(String id) {
      clientId = id;
      return this;
    }

    public Builder setLeaseId(Long id) {
        this.leaseId = id;
        return this;
    }

    public Builder setClientRandomness(String s) {
      clientRandomness = s;
      return this;
    }

    public Builder setServerRandomness(String s) {
      serverRandomness = s;
      return this;
    }

    public Builder setSignature(byte[] s) {
      signature = s;
      return this;
    }

    public Builder setClientVersion(String version) {
      clientVersion = version;
      return this;
    }

    public Builder setDeviceId(String id) {
      deviceId = id;
      return this;
    }

    public Builder setServerGuid(String g) {
      serverGuid = g;
      return this;
    }

    public Builder setServerVersion(String v) {
      serverVersion = v;
      return this;
    }

    public Builder setZeroIds(List<String> l) {
      zeroIds = l;
      return this;
    }

    public Builder setExtraZeroIds(List<String> l) {
      extraZeroIds = l;
      return this;
    }

    public Builder setSeatPoolType(String s) {
      seatPoolType = s;
      return this;
    }

    public Builder setEvaluationLicense(boolean b) {
      evaluationLicense = b;
      return this;
    }

    public Builder setAutoRenew(boolean b) {
      autoRenew = b;
      return this;
    }

    public Builder setLimitedFrom(Calendar cal) {
      limitedFrom = cal;
      return this;
    }

    public Builder setLimitedUntil(Calendar cal) {
      limitedUntil = cal;
      return this;
    }

    public Builder setValidFrom(Calendar cal) {
      validFrom = cal;
      return this;
    }

    public Builder setValidUntil(Calendar cal) {
      validUntil = cal;
      return this;
    }
  }
}
