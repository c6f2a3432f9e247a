/*
 * Holds one licence's details as a value object built through the nested Builder. Callers chain
 * Builder setters, where unset fields keep the Builder's defaults, and build() hands the Builder
 * to the private constructor, which copies every field across. The getters then return those
 * values unchanged. The one part that can change after construction is the extra Properties map:
 * it starts empty in every instance and is filled only through the setExtra methods.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Implementation of {@link Licensing.SDKLicenseInfo}.
 * 
 */
public class SDKLicenseInfoImpl implements Licensing.SDKLicenseInfo {

  /**
   * Version number that Java serialization compares when instances are serialized; changing it
   * makes previously serialized forms incompatible.
   */
  private static final long serialVersionUID = 628L;

  private final String uid;

  private final LicenseSource licenseSource;

  private final LicenseType licenseType;

  private final boolean valid;

  private final Calendar validFrom;

  private final Calendar validUntil;

  private final String licenseeName;

  private final String firstName;

  private final String lastName;

  private final String licenseeOrganization;

  private final String additionalInfo;

  private final String email;

  private final File licenseFile;

  private final URI licenseLocation;

  private final boolean offlineLease;

  private final LicensingMessage errorMessage;

  private final String orderId;

  private final String guid;

  /**
   * The only field whose contents change after construction: the builder has no counterpart, so it
   * is created empty in the constructor and filled by setExtra.
   */
  private final Properties extra;

  private final boolean areSeatsUnlimited;

  private final int numberOfSeats;

  /**
   * Kept apart from licenseType and sourceAsString apart from licenseSource; the builder never
   * derives one from the other, so callers must set both to keep them matching.
   */
  private final String typeAsString;

  private final String sourceAsString;

  private final boolean isLicenseSourceRemoting;

  private final String ide;

  private final String activationTimestamp;

  private final String licenseServerVersion;

  private final String licenseServerGuid;

  private final List<String> zeroIds;

  private final List<String> accountIds;

  private final List<String> tags;

  private final String licenseServerSeatPoolType;

  private final boolean licenseServerIsEvaluationLicense;

  private final Calendar licenseServerLicenseValidFrom;

  private final Calendar licenseServerLicenseValidUntil;
  /**
   * Both shortest-period bounds are stored exactly as given; nothing here checks that the start is
   * before the end or compares them with the other server dates.
   */
  private final Calendar licenseServerLicenseValidFromShortest;
  private final Calendar licenseServerLicenseValidUntilShortest;

  /**
   * Private, so build() is the only way to create instances. Each field is copied by plain
   * assignment, so the Calendars, Lists, File and URI are the same objects that were passed to the
   * builder, and later changes to a passed Calendar or List show through the getters.
   */
  private SDKLicenseInfoImpl(Builder builder) {
    this.uid = builder.uid;
    this.guid = builder.guid;
    this.licenseSource = builder.licenseSource;
    this.licenseType = builder.licenseType;
    this.valid = builder.valid;
    this.validFrom = builder.validFrom;
    this.validUntil = builder.validUntil;
    this.licenseeName = builder.licenseeName;
    this.licenseeOrganization = builder.licenseeOrganization;
    this.additionalInfo = builder.additionalInfo;
    this.email = builder.email;
    this.licenseFile = builder.licenseFile;
    this.offlineLease = builder.offlineLease;
    this.licenseLocation = builder.licenseLocation;
    this.errorMessage = builder.errorMessage;
    this.orderId = builder.orderId;
    // A new empty Properties for each instance, so extras set on one object never appear on
    // another built from the same builder.
    this.extra = new Properties();
    this.areSeatsUnlimited = builder.areSeatsUnlimited;
    this.numberOfSeats = builder.numberOfSeats;
    this.typeAsString = builder.typeAsString;
    this.sourceAsString = builder.sourceAsString;
    this.isLicenseSourceRemoting = builder.isLicenseSourceRemoting;
    this.ide = builder.ide;
    this.activationTimestamp = builder.activationTimestamp;
    this.licenseServerVersion = builder.licenseServerVersion;
    this.licenseServerGuid = builder.licenseServerGuid;
    this.zeroIds = builder.zeroIds;
    this.accountIds = builder.accountIds;
    this.tags = builder.tags;
    this.firstName = builder.firstName;
    this.lastName = builder.lastName;
    this.licenseServerSeatPoolType = builder.licenseServerSeatPoolType;
    this.licenseServerIsEvaluationLicense = builder.licenseServerIsEvaluationLicense;
    this.licenseServerLicenseValidFrom = builder.licenseServerLicenseValidFrom;
    this.licenseServerLicenseValidUntil = builder.licenseServerLicenseValidUntil;
    this.licenseServerLicenseValidFromShortest = builder.licenseServerLicenseValidFromShortest;
    this.licenseServerLicenseValidUntilShortest = builder.licenseServerLicenseValidUntilShortest;

  }

  @Override
  public String getUid() {
    return uid;
  }

  @Override
  public String getGuid() {
    return guid;
  }

  @Override
  public LicenseSource getLicenseSource() {
    return licenseSource;
  }

  @Override
  public LicenseType getLicenseType() {
    return licenseType;
  }

  @Override
  public boolean isValid() {
    return valid;
  }

  @Override
  public Calendar getValidFrom() {
    return validFrom;
  }

  @Override
  public Calendar getValidUntil() {
    return validUntil;
  }

  @Override
  public String getLicenseeName() {
    return licenseeName;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public String getLicenseeOrganization() {
    return licenseeOrganization;
  }

  @Override
  public String getAdditionalInfo() {
    return additionalInfo;
  }

  @Override
  public String getEMail() {
    return email;
  }

  @Override
  public File getLicenseFile() {
    return licenseFile;
  }

  @Override
  public boolean isOfflineLease() {
    return offlineLease;
  }

  @Override
  public URI getLicenseLocation() {
    return licenseLocation;
  }

  @Override
  public LicensingMessage getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String getOrderId() {
    return orderId;
  }

  /**
   * Returns null for a missing key, because no default Properties is attached and the fallback
   * passed is null.
   */
  @Override
  public String getExtra(String key) {
    return extra.getProperty(key, null);
  }

  /**
   * Merges rather than replaces: each key in the argument overwrites the same key here, keys not
   * in the argument stay, and a null argument changes nothing. Only the argument's own entries are
   * copied, since keys() does not walk its defaults list, and a non-String key fails the cast with
   * ClassCastException.
   */
  @Override
  public void setExtra(Properties extra) {
    if (extra != null) {
      Enumeration<Object> keys = extra.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        // If a key's value is not a String, getProperty returns null and setProperty then throws
        // NullPointerException; keys copied before that point stay in place.
        setExtra(key, extra.getProperty(key));
      }
    }
  }

  /**
   * Properties rejects a null key or value with NullPointerException, so this overwrites entries
   * but cannot delete one.
   */
  @Override
  public void setExtra(String key, String value) {
    extra.setProperty(key, value);
  }

  @Override
  public boolean areSeatsUnlimited() {
    return areSeatsUnlimited;
  }

  @Override
  public int getNumberOfSeats() {
    return numberOfSeats;
  }

  public String getTypeAsString() {
    return typeAsString;
  }

  public String getSourceAsString() {
    return sourceAsString;
  }

  @Override
  public String getIde() {
    return ide;
  }

  @Override
  public String getActivationTimestamp() {
    return activationTimestamp;
  }

  @Override
  public boolean isLicenseSourceRemoting() {
    return isLicenseSourceRemoting;
  }

  @Override
  public String getLicenseServerVersion() {
    return licenseServerVersion;
  }

  @Override
  public String getLicenseServerGuid() {
    return licenseServerGuid;
  }

  @Override
  public List<String> getZeroIds() {
    return zeroIds;
  }

  @Override
  public List<String> getAccountIds() {
    return accountIds;
  }

  @Override
  public List<String> getTags() {
    return tags;
  }

  @Override
  public String getLicenseServerSeatPoolType() {
    return licenseServerSeatPoolType;
  }

  @Override
  public boolean isLicenseServerIsEvaluationLicense() {
    return licenseServerIsEvaluationLicense;
  }

  @Override
  public Calendar getLicenseServerLicenseValidFrom() {
    return licenseServerLicenseValidFrom;
  }

  @Override
  public Calendar getLicenseServerLicenseValidUntil() {
    return licenseServerLicenseValidUntil;
  }

  /** The shortest validity period among the licence server's licences. */
  public Calendar getLicenseServerLicenseValidFromShortest() {
    return licenseServerLicenseValidFromShortest;
  }

  public Calendar getLicenseServerLicenseValidUntilShortest() {
    return licenseServerLicenseValidUntilShortest;
  }

  /**
   * Mutable and unsynchronized collector in which each setter returns this for chaining. A field
   * that is never set keeps its default: false for booleans, 0 for numberOfSeats, and null for
   * objects, except the four fields given explicit defaults below.
   */
  public static class Builder {
    private String uid;
    private LicenseSource licenseSource = LicenseSource.NONE;
    private LicenseType licenseType = LicenseType.UNLICENSED;
    private boolean valid;
    private Calendar validFrom;
    private Calendar validUntil;
    private String licenseeName;
    private String firstName;
    private String lastName;
    private String licenseeOrganization;
    private String additionalInfo;
    private String email;
    private File licenseFile;
    private URI licenseLocation;
    private boolean offlineLease;
    private LicensingMessage errorMessage;
    private String orderId;
    private String guid;
    private boolean areSeatsUnlimited;
    private int numberOfSeats;
    /**
     * The default is the name() of LicenceType.UNLICENSED, which is the text UNLICENSED, matching
     * the UNLICENSED default of licenseType above.
     */
    private String typeAsString = LicenceType.UNLICENSED.name();
    /**
     * The four-letter text "null", not a null reference, so getSourceAsString returns a non-null
     * string unless a caller explicitly sets null.
     */
    private String sourceAsString = "null";
    private boolean isLicenseSourceRemoting;
    private String ide;
    private String activationTimestamp;
    private String licenseServerVersion;
    private String licenseServerGuid;
    private List<String> zeroIds;
    private List<String> accountIds;
    private List<String> tags;
    private String licenseServerSeatPoolType;
    private boolean licenseServerIsEvaluationLicense;
    private Calendar licenseServerLicenseValidFrom;
    private Calendar licenseServerLicenseValidUntil;
    private Calendar licenseServerLicenseValidFromShortest;
    private Calendar licenseServerLicenseValidUntilShortest;
    public Builder() {
    }

    public Builder uid(String uid) {
      this.uid = uid;
      return this;
    }

    public Builder licenseSource(LicenseSource licenseSource) {
      this.licenseSource = licenseSource;
      return this;
    }

    public Builder licenseType(LicenseType licenseType) {
      this.licenseType = licenseType;
      return this;
    }

    public Builder valid(boolean valid) {
      this.valid = valid;
      return this;
    }

    public Builder validFrom(Calendar validFrom) {
      this.validFrom = validFrom;
      return this;
    }

    public Builder validUntil(Calendar validUntil) {
      this.validUntil = validUntil;
      return this;
    }

    public Builder licenseeName(String licenseeName) {
      this.licenseeName = licenseeName;
      return this;
    }

    public Builder firstName(String firstName) {
      this.firstName = firstName;
      return this;
    }

    public Builder lastName(String lastName) {
      this.lastName = lastName;
      return this;
    }

    public Builder licenseeOrganization(String licenseeOrganization) {
      this.licenseeOrganization = licenseeOrganization;
      return this;
    }

    public Builder additionalInfo(String additionalInfo) {
      this.additionalInfo = additionalInfo;
      return this;
    }

    public Builder email(String email) {
      this.email = email;
      return this;
    }

    public Builder licenseFile(File licenseFile) {
      this.licenseFile = licenseFile;
      return this;
    }

    public Builder licenseLocation(URI licenseLocation) {
      this.licenseLocation = licenseLocation;
      return this;
    }

    /**
     * Parses the text with java.net.URI. A syntax error, for example the space in "my file", is
     * rethrown unchecked as a RuntimeException wrapping the URISyntaxException. A null argument
     * makes the URI constructor throw NullPointerException, unlike the URI overload, which stores
     * null.
     */
    public Builder licenseLocation(String licenseLocation) {
      try {
        this.licenseLocation = new URI(licenseLocation);
        return this;
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
    }

    public Builder offlineLease(boolean offlineLease) {
      this.offlineLease = offlineLease;
      return this;
    }

    public Builder errorMessage(LicensingMessage errorMessage) {
      this.errorMessage = errorMessage;
      return this;
    }

    public Builder orderId(String orderId) {
      this.orderId = orderId;
      return this;
    }

    public Builder guid(String guid) {
      this.guid = guid;
      return this;
    }

    public Builder areSeatsUnlimited(boolean areSeatsUnlimited) {
      this.areSeatsUnlimited = areSeatsUnlimited;
      return this;
    }

    /**
     * Stored as given, with no check against areSeatsUnlimited; both values reach the built object
     * independently.
     */
    public Builder numberOfSeats(int numberOfSeats) {
      this.numberOfSeats = numberOfSeats;
      return this;
    }

    public Builder typeAsString(String typeAsString) {
      this.typeAsString = typeAsString;
      return this;
    }

    public Builder sourceAsString(String sourceAsString) {
      this.sourceAsString = sourceAsString;
      return this;
    }

    public Builder licenseSourceRemoting(boolean isLicenseSourceRemoting) {
      this.isLicenseSourceRemoting = isLicenseSourceRemoting;
      return this;
    }

    public Builder ide(String ide) {
      this.ide = ide;
      return this;
    }

    public Builder activationTimestamp(String activationTimestamp) {
      this.activationTimestamp = activationTimestamp;
      return this;
    }

    public Builder licenseServerVersion(String licenseServerVersion) {
      this.licenseServerVersion = licenseServerVersion;
      return this;
    }

    public Builder licenseServerGuid(String licenseServerGuid) {
      this.licenseServerGuid = licenseServerGuid;
      return this;
    }

    public Builder zeroIds(List<String> zeroIds) {
      this.zeroIds = zeroIds;
      return this;
    }

    public Builder accountIds(List<String> accountIds) {
      this.accountIds = accountIds;
      return this;
    }

    public Builder tags(List<String> tags) {
      this.tags = tags;
      return this;
    }

    public Builder licenseServerSeatPoolType(String licenseServerSeatPoolType) {
      this.licenseServerSeatPoolType = licenseServerSeatPoolType;
      return this;
    }

    public Builder licenseServerIsEvaluationLicense(boolean licenseServerIsEvaluationLicense) {
      this.licenseServerIsEvaluationLicense = licenseServerIsEvaluationLicense;
      return this;
    }

    public Builder licenseServerLicenseValidFrom(Calendar licenseServerLicenseValidFrom) {
      this.licenseServerLicenseValidFrom = licenseServerLicenseValidFrom;
      return this;
    }

    public Builder licenseServerLicenseValidUntil(Calendar licenseServerLicenseValidUntil) {
      this.licenseServerLicenseValidUntil = licenseServerLicenseValidUntil;
      return this;
    }

    public Builder licenseServerLicenseValidFromShortest(Calendar licenseServerLicenseValidFromShortest) {
      this.licenseServerLicenseValidFromShortest = licenseServerLicenseValidFromShortest;
      return this;
    }

    public Builder licenseServerLicenseValidUntilShortest(Calendar licenseServerLicenseValidUntilShortest) {
      this.licenseServerLicenseValidUntilShortest = licenseServerLicenseValidUntilShortest;
      return this;
    }

    /**
     * Each call makes a new instance from the builder's current state, so the builder can be
     * reused; objects built from one builder share any Calendar or List that was passed in.
     */
    public SDKLicenseInfoImpl build() {
      return new SDKLicenseInfoImpl(this);
    }
  }
}
