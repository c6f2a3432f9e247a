package com.talnolio.javarebel;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenseType;

/**
 * A licence read from a licence file: the fields of its signed map.
 */
public final class LicenseInfo2 extends License {

  /** The seats a licence allows. */
  public static final class Seats {
    private final Integer numberOfSeats;

    Seats(Integer numberOfSeats) {
      this.numberOfSeats = numberOfSeats;
    }

    public boolean isUnlimited() {
      return numberOfSeats == null;
    }

    public Integer getNumberOfSeats() {
      return numberOfSeats;
    }
  }

  private final Map<String, String> data;
  private File licenseFile;

  private LicenseInfo2(Map<String, String> data) {
    super(Source.LICENSE_FILE);
    this.data = data;
    String type = data.get("type");
    withType(type == null ? LicenseType.UNLICENSED : LicenseType.valueOf(type.toUpperCase()));
  }

  public static LicenseInfo2 fromMap(Map<String, String> map) {
    return new LicenseInfo2(map);
  }

  LicenseInfo2 withLicenseFile(File licenseFile) {
    this.licenseFile = licenseFile;
    return this;
  }

  private Calendar date(String key) {
    String millis = data.get(key);
    return millis == null ? null : CalendarUtil.toCalendar(Long.parseLong(millis));
  }

  @Override
  public Calendar getValidFrom() {
    return date("validFrom");
  }

  @Override
  public Calendar getValidUntil() {
    return date("validUntil");
  }

  @Override
  public String getLicenseId() {
    return data.get("uid");
  }

  public String getProductType() {
    return data.get("productType");
  }

  public Seats getSeats() {
    String seats = data.get("seats");
    return new Seats(seats == null || "unlimited".equals(seats) ? null : Integer.valueOf(seats));
  }

  public String getName() {
    return data.get("name");
  }

  public String getOrganization() {
    return data.get("organization");
  }

  public String getEmail() {
    return data.get("email");
  }

  public String getComment() {
    return data.get("comment");
  }

  public String getLicenseKey() {
    return data.get("licenseKey");
  }

  public String getProduct() {
    return data.get("product");
  }

  public String getDescription() {
    return data.get("orderId");
  }

  public String getZeroId() {
    return data.get("zeroId");
  }

  public String getServerId() {
    return data.get("serverId");
  }

  public List<String> getPermissions() {
    String tags = data.get("tags");
    return tags == null ? Collections.<String>emptyList() : Arrays.asList(tags.split(","));
  }

  public File getLicenseFile() {
    return licenseFile;
  }
}
