/*
 * Holds one license lease, whose values the private constructor takes from the nested
 * LicenseBuilder. verifySignature rebuilds a response string from the email and randomness values,
 * plus the validity window for offline-flagged leases, and checks that string against the stored
 * signature with PublicKeyVerifier. isValidNow requires the current time to lie inside the window,
 * and it rejects windows that end more than six months ahead. saveOffline and loadOffline store
 * and read the lease through LicensePreferences, and loadOffline returns only leases whose
 * signature verifies.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;

import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Represents JRebel license.
 * 
 */
public final class Lease
{
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  private final String email;

  private final String clientId;

  private final String clientGuid;

  private final Long leaseId;

  /**
   * This is true for leases made by LicenseBuilder.build and false for those made by buildOffline.
   * It selects the response format in verifySignature and decides whether saveOffline stores
   * anything.
   */
  private final boolean offline;

  private final Calendar validFrom;

  private final Calendar validUntil;

  private final String clientRandomness;

  private final String serverRandomness;

  /**
   * verifySignature checks this value against a rebuilt response string.
   */
  private final byte[] signature;

  private final String serverGuid;

  private final String serverVersion;

  private final List<String> zeroIds;

  private final String seatId;

  private final String seatPoolType;

  private final boolean evaluationLicense;

  /**
   * When false, verifySignature checks the signature against the short response built from the
   * email and server randomness only. The builder's default is true.
   */
  private final boolean verifySignature;

  private final Calendar issuedAt;

  private final Calendar renewalDate;

  private final List<String> serverIds;

  /**
   * Each value is assigned by reference. Changing a Calendar, list or signature array after
   * handing it to the builder therefore changes this lease as well.
   */
  private Lease(LicenseBuilder builder, boolean offline)
  {
    this.offline = offline;
    this.email = builder.email;
    this.clientId = builder.clientId;
    this.leaseId = builder.leaseId;
    this.seatId = builder.seatId;
    this.clientRandomness = builder.clientRandomness;
    this.serverRandomness = builder.serverRandomness;
    this.signature = builder.signature;
    this.clientGuid = builder.clientGuid;
    this.serverGuid = builder.serverGuid;
    this.serverVersion = builder.serverVersion;
    this.zeroIds = builder.zeroIds;
    this.serverIds = builder.serverIds;
    this.seatPoolType = builder.seatPoolType;
    this.evaluationLicense = builder.evaluationLicense;
    this.issuedAt = builder.issuedAt;
    this.renewalDate = builder.renewalDate;
    this.validFrom = builder.validFrom;
    this.validUntil = builder.validUntil;
    this.verifySignature = builder.verifySignature;
  }

  public final Calendar getValidFrom()
  {
    return this.validFrom;
  }

  public final Calendar getValidUntil()
  {
    return this.validUntil;
  }

  public final String getSeatId()
  {
    return this.seatId;
  }

  public final String getValidUntilText()
  {
    return CalendarUtil.formatDateTime(validUntil);
  }

  public final Long getLeaseId()
  {
    return this.leaseId;
  }

  public final String getEmail()
  {
    return this.email;
  }

  public final String getClientId()
  {
    return this.clientId;
  }

  public final String getClientRandomness()
  {
    return this.clientRandomness;
  }

  public final String getServerRandomness()
  {
    return this.serverRandomness;
  }

  /**
   * Returns the held array itself, so a caller that modifies it alters this lease's signature.
   */
  public final byte[] getSignature()
  {
    return this.signature;
  }

  public final boolean isOffline()
  {
    return offline;
  }

  public final String getClientGuid()
  {
    return clientGuid;
  }

  public final String getServerGuid()
  {
    return serverGuid;
  }

  public final String getServerVersion()
  {
    return serverVersion;
  }

  public final List<String> getZeroIds()
  {
    return zeroIds;
  }

  public final List<String> getServerIds()
  {
    return serverIds;
  }

  public final String getSeatPoolType()
  {
    return seatPoolType;
  }

  public final boolean isEvaluationLicense()
  {
    return evaluationLicense;
  }

  @Override
  public final String toString()
  {
    // Leaves out the email, client ids, signature, seat id and server ids. validFrom and
    // validUntil must be non-null here, or getTime throws.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
        .append("leaseId", this.leaseId)
        .append("offline", this.offline)
        .append("clientRandomness", this.clientRandomness)
        .append("serverRandomness", this.serverRandomness)
        .append("validFrom", this.validFrom.getTime())
        .append("validUntil", this.validUntil.getTime())
        .append("serverGuid", this.serverGuid)
        .append("serverVersion", this.serverVersion)
        .append("zeroIds", this.zeroIds)
        .append("seatPoolType", this.seatPoolType)
        .append("evaluationLicense", this.evaluationLicense)
        .toString();
  }

  /**
   * Picks one of three response formats and returns PublicKeyVerifier's verdict on it. With the
   * flag off, the format is email plus server randomness. With the offline flag set, it is email,
   * validity window in epoch milliseconds and both randomness values. Otherwise it is email plus
   * both randomness values.
   */
  public final boolean verifySignature()
  {
    String serverResponse;
    if (!verifySignature)
    {
      serverResponse = ServerResponseBuilder.buildResponse(this.email, this.serverRandomness);
    }
    else if (offline)
    {
      serverResponse = ServerResponseBuilder.buildTrueResponse(this.email,
          Long.valueOf(this.validFrom.getTimeInMillis()), Long.valueOf(this.validUntil.getTimeInMillis()),
          this.clientRandomness, this.serverRandomness);
    }
    else
    {
      serverResponse = ServerResponseBuilder.buildFalseResponse(this.email, this.clientRandomness, this.serverRandomness);
    }
    // String.getBytes uses the JVM's default charset, so non-ASCII values are encoded according to
    // that setting.
    return PublicKeyVerifier.verifySignature(serverResponse.getBytes(), this.signature);
  }

  /**
   * Both ends of the window are inclusive, and both Calendars must be non-null. For example, a
   * lease whose window holds now but ends seven months ahead still returns false, because
   * isRenewalDue is true.
   */
  public final boolean isValidNow()
  {
    final long current = System.currentTimeMillis();
    final long validFrom = this.validFrom.getTimeInMillis();
    final long validUntil = this.validUntil.getTimeInMillis();

    if ((current >= validFrom) && (current <= validUntil) && !isRenewalDue())
    {
      // Everything is good!
      return true;
    }

    // Ok, license is not valid by date. Let's find out why.
    if (current < validFrom)
    {
      LOG.info("(license not valid because current time is *before* validity window)");
    }
    else if (current > validUntil)
    {
      LOG.info("(license not valid because current time is *after* validity window)");
    }
    else if (isRenewalDue())
    {
      // Only one case reaches here: a window that contains now but ends more than six months out.
      // That case is recorded through LicensePreferences instead of being logged.
      LicensePreferences.markDateUtilError();
    }
    return false;
  }

  /**
   * Compares validUntil with a fresh calendar set to six calendar months from now. For example, a
   * lease ending one year ahead gives true, and one ending next week gives false.
   */
  private boolean isRenewalDue()
  {
    final Calendar sixMonthsFromNow = Calendar.getInstance();
    sixMonthsFromNow.add(Calendar.MONTH, 6);
    return sixMonthsFromNow.before(this.validUntil);
  }

  /**
   * Stores only leases whose offline flag is set, which are those made by LicenseBuilder.build.
   * Any other lease is logged and skipped.
   */
  public final void saveOffline()
  {
    if (!offline)
    {
      LOG.info("Not saving LSLicenseDto that is not an offline lease!");
      return;
    }
    LicensePreferences.saveLease(this);
  }

  /**
   * Returns null when nothing is stored or when the stored lease fails verifySignature. A non-null
   * result has always passed the signature check.
   */
  public static Lease loadOffline()
  {
    final Lease lease = LicensePreferences.loadLease();
    if (lease == null)
    {
      return null;
    }
    if (!lease.verifySignature())
    {
      LOG.warnEcho("Signature validation for offline lease information FAILED! Unable use the offline lease.");
      return null;
    }
    return lease;
  }

  public final Calendar getIssuedAt()
  {
    return issuedAt;
  }

  public final Calendar getRenewalDate()
  {
    return renewalDate;
  }

  /**
   * A mutable builder whose setters return this for chaining. One builder can produce several
   * leases, and those leases share the builder's Calendar, list and array objects.
   */
  public static final class LicenseBuilder
  {
    private String email;

    private String clientId;

    private Long leaseId;

    private String clientRandomness;

    private String serverRandomness;

    private byte[] signature;

    private String seatId;

    private String clientGuid;

    private Calendar validFrom;

    private Calendar validUntil;

    private Calendar issuedAt;

    private Calendar renewalDate;

    private String serverGuid;

    private String serverVersion;

    private List<String> zeroIds;

    private List<String> serverIds;

    private String seatPoolType;

    private boolean evaluationLicense;

    /**
     * Stays true unless setVerifySignature(false) is called.
     */
    private boolean verifySignature = true;// Default is TRUE

    /**
     * Keeps whatever validity window the setters supplied. If no window was set, isValidNow,
     * verifySignature (when the offline flag is on) and toString will dereference null Calendars.
     */
    public final Lease build()
    {
      return new Lease(this, true);
    }

    /**
     * Replaces any window set earlier with the span from now to now plus four hours, and writes it
     * into the builder. For example, a lease built at 10:00 ends at 14:00. A later build() on the
     * same builder keeps this window.
     */
    public final Lease buildOffline()
    {
      this.validFrom = Calendar.getInstance();
      Calendar validUntil = Calendar.getInstance();
      // validUntil is copied from validFrom's instant, so both ends come from one clock reading
      // and are exactly four hours apart.
      validUntil.setTime(this.validFrom.getTime());
      validUntil.add(Calendar.HOUR, 4);
      this.validUntil = validUntil;
      return new Lease(this, false);
    }

    public final LicenseBuilder setVerifySignature(boolean verifySignature)
    {
      this.verifySignature = verifySignature;
      return this;
    }

    public final LicenseBuilder setEmail(String email)
    {
      this.email = email;
      return this;
    }

    public final LicenseBuilder setClientId(String clientId)
    {
      this.clientId = clientId;
      return this;
    }

    public final LicenseBuilder setLeaseId(Long leaseId)
    {
      this.leaseId = leaseId;
      return this;
    }

    public final LicenseBuilder setClientRandomness(String clientRandomness)
    {
      this.clientRandomness = clientRandomness;
      return this;
    }

    public final LicenseBuilder setServerRandomness(String serverRandomness)
    {
      this.serverRandomness = serverRandomness;
      return this;
    }

    public final LicenseBuilder setSeatId(String seatId)
    {
      this.seatId = seatId;
      return this;
    }

    public final LicenseBuilder setSignature(byte[] signature)
    {
      this.signature = signature;
      return this;
    }

    public final LicenseBuilder setClientGuid(String clientGuid)
    {
      this.clientGuid = clientGuid;
      return this;
    }

    public final LicenseBuilder setValidFrom(Calendar validFrom)
    {
      this.validFrom = validFrom;
      return this;
    }

    public final LicenseBuilder setValidUntil(Calendar validUntil)
    {
      this.validUntil = validUntil;
      return this;
    }

    public final LicenseBuilder setServerGuid(String serverGuid)
    {
      this.serverGuid = serverGuid;
      return this;
    }

    public final LicenseBuilder setServerVersion(String serverVersion)
    {
      this.serverVersion = serverVersion;
      return this;
    }

    public final LicenseBuilder setZeroIds(List<String> zeroIds)
    {
      this.zeroIds = zeroIds;
      return this;
    }

    public final LicenseBuilder setServerIds(List<String> serverIds)
    {
      this.serverIds = serverIds;
      return this;
    }

    public final LicenseBuilder setSeatPoolType(String seatPoolType)
    {
      this.seatPoolType = seatPoolType;
      return this;
    }

    public final LicenseBuilder setEvaluationLicense(boolean evaluationLicense)
    {
      this.evaluationLicense = evaluationLicense;
      return this;
    }

    public final LicenseBuilder setIssuedAt(Calendar issuedAt)
    {
      this.issuedAt = issuedAt;
      return this;
    }

    public final LicenseBuilder setRenewalDate(Calendar renewalDate)
    {
      this.renewalDate = renewalDate;
      return this;
    }
  }
}
