package com.talnolio.javarebel;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * A licence as read from its source, with the outcome of its checks.
 */
public abstract class License {

  public enum Source {
    LICENSE_FILE, LICENSE_SERVER, REMOTING
  }

  private final Source source;
  private LicenseType type = LicenseType.UNLICENSED;
  private boolean valid;
  private LicensingException error;

  protected License(Source source) {
    this.source = source;
  }

  public static License createUnlicensed() {
    return new License(null) {
      @Override
      public Calendar getValidFrom() {
        return null;
      }

      @Override
      public Calendar getValidUntil() {
        return null;
      }
    };
  }

  public abstract Calendar getValidFrom();

  public abstract Calendar getValidUntil();

  public final Calendar getStart() {
    return getValidFrom();
  }

  public final Calendar getEnd() {
    return getValidUntil();
  }

  public String getIdentifier() {
    return getLicenseId();
  }

  public String getLicenseId() {
    return null;
  }

  public String getLicenseeName() {
    return null;
  }

  public String getTypeName() {
    return type.name();
  }

  public String getSourceName() {
    return source != null ? source.name() : "null";
  }

  public final Source getSource() {
    return source;
  }

  public final LicenseType getType() {
    return type;
  }

  public final License withType(LicenseType type) {
    this.type = type;
    return this;
  }

  public final License withValid() {
    this.valid = true;
    return this;
  }

  public final License withError(LicensingException error) {
    this.error = error;
    this.valid = false;
    return this;
  }

  public final boolean isValid() {
    return valid;
  }

  public final boolean hasError() {
    return error != null;
  }

  public final LicensingException getError() {
    return error;
  }

  public final boolean isExpired() {
    return getEnd() != null && getEnd().before(Calendar.getInstance());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[source=" + source + ", type=" + type + ", valid=" + valid + "]";
  }
}
