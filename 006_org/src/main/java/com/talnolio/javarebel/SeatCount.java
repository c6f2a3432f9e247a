package com.talnolio.javarebel;

import java.io.File;
import java.util.Date;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.LicenceType;

public class SeatCount
{
  private boolean unlimited;
  private Integer seats;

  public SeatCount() {}

  public static LicenseInfo fromLicenceData(LicenceData data, File licenseFile)
  {
    LicenseFileInfo info = new LicenseFileInfo();
    info.setName(data.getName2());
    info.setFirstName(data.getFirstName());
    info.setLastName(data.getLastName());
    info.setOrganization(data.getOrganization());
    info.setComment(data.getComment());
    info.setEmail(data.getEmail());
    info.setLicenseId(data.getUid());
    info.setType(data.getType());
    info.setSeatCount(data.getSeatCount());
    info.setVersion(data.getVersion() != null ? data.getVersion() : "1.x");
    info.setOrderId(data.getOrderId());
    info.setZeroId(data.getZeroId());
    info.setAccountId(data.getAccountId());
    info.setTags(data.getTags());
    info.setLicenceData(data);

    if (LicenceType.FULL != data.getType())
    {
      if (data.getValidDays() == -1) {
        boolean forced = LicenceType.DEDICATED.equals(data.getType());

        Date validFrom = DateUtils.addDays(data.getValidFrom(), -1 * (forced ? 1 : 0));

        info.setValidFrom(validFrom != null ? DateUtils.toCalendar(validFrom) : null);
        Date validUntil = DateUtils.addDays(data.getValidUntil(), 1 * (forced ? 1 : 0));

        info.setValidUntil(validUntil != null ? DateUtils.toCalendar(validUntil) : null);
      } else {
        info.setValidFrom(EvaluationPeriod.start());
        info.setValidUntil(EvaluationPeriod.end());
      }
    }

    info.setFile(licenseFile);
    return info.setValid();
  }

  public static LicenseInfo fromEnterpriseData(EnterpriseData data) {
    EnterpriseLicenseInfo licenseFileInfo = new EnterpriseLicenseInfo();
    licenseFileInfo.setType(LicenceType.ENTERPRISE);
    licenseFileInfo.setLicenseId(data.getLicenseId());
    licenseFileInfo.setLicenseeName(data.getLicenseeName());
    licenseFileInfo.setFirstName(data.getFirstName());
    licenseFileInfo.setLastName(data.getLastName());
    licenseFileInfo.setSeatCount(data.getSeatCount());
    licenseFileInfo.setOrderId(StringUtils.trimToNull(data.getOrderId()));
    licenseFileInfo.setOrganization(data.getOrganization());
    licenseFileInfo.setEmail(data.getEmail());
    licenseFileInfo.setValidFrom(data.getValidFrom());
    licenseFileInfo.setValidUntil(data.getValidUntil());
    licenseFileInfo.setComment(data.getComment());
    licenseFileInfo.setTags(data.getTags());
    licenseFileInfo.setProduct(data.getProduct());
    licenseFileInfo.setValid();
    return licenseFileInfo;
  }

  private SeatCount(boolean unlimited, Integer numberOfSeats) {
    this.unlimited = unlimited;
    seats = numberOfSeats;
  }

  public static SeatCount ofSeats(int numberOfSeats) {
    return new SeatCount(false, Integer.valueOf(numberOfSeats));
  }

  public static SeatCount unlimited() {
    return new SeatCount(true, null);
  }

  public boolean isUnlimited() {
    return unlimited;
  }

  public Integer getSeats() {
    return seats;
  }

  public boolean allowsMultipleSeats() {
    return (unlimited) || (seats.intValue() > 1);
  }

  public boolean isSingleSeat() {
    return (!unlimited) && (seats.intValue() == 1);
  }

  public String toString() {
    return new ToStringBuilder(this).append("unlimited", unlimited).append("numberOfSeats", seats).toString();
  }
}
