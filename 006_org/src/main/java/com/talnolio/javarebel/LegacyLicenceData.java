package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenceType;

final class LegacyLicenceData extends LicenceData
{
  private static final String nameKey = "Name";
  
  private static final String enterpriseKey = "enterprise";
  private static final String commercialKey = "commercial";
  private static final String overrideKey = "override";
  private static final String limitedUntilKey = "limitedUntil";
  private static final String validUntilKey = "validUntil";
  private static final String limitedFromKey = "limitedFrom";
  private static final String validFromKey = "validFrom";
  private static final String typeKey = "Type";
  private static final String limitedKey = "limited";
  private static final String unlimitedKey = "Unlimited";
  private static final String floatingKey = "floating";
  private static final String dedicatedKey = "dedicated";
  private static final String managedKey = "managed";
  
  LegacyLicenceData(Map<String, ?> properties) {
    super(properties);
  }
  
  public final LicenceType getType() {
    String type = getString(typeKey);
    if (type != null) {
      if (type.equals(floatingKey))
        return LicenceType.FLOATING;
      if (type.equals(dedicatedKey))
        return LicenceType.DEDICATED;
      if (type.equals(managedKey)) {
        return LicenceType.MANAGED;
      }
    }
    if (isCommercial())
      return LicenceType.FULL;
    if (isEvaluation())
      return LicenceType.EVALUATION;
    if (isEnterprise())
      return LicenceType.ENTERPRISE;
    if (isPersonal()) {
      return LicenceType.PERSONAL;
    }
    return LicenceType.BASE;
  }
  
  public final Date getValidFrom() {
    Date validFrom = getDate(validFromKey);
    if (validFrom == null)
      validFrom = getDate(limitedFromKey);
    return validFrom;
  }
  
  public final Date getValidUntil() {
    Date validUntil = getDate(validUntilKey);
    if (validUntil == null)
      validUntil = getDate(limitedUntilKey);
    return validUntil;
  }
  
  public final int getValidDays() {
    return isEvaluation() && !isOverride() ? 14 : -1;
  }
  
  public final SeatCount getSeatCount() {
    if (unlimitedKey.equals(getString("Seats"))) {
      return SeatCount.unlimited();
    }
    String nos = getString("Seats");
    try {
      Integer number = Integer.parseInt(nos);
      return SeatCount.ofSeats(number.intValue());
    }
    catch (NumberFormatException e) {
    }
    return SeatCount.ofSeats(1);
  }
  
  private boolean isUnlimited() {
    return unlimitedKey.equals(getString("Seats"));
  }
  
  private boolean isEvaluation() {
    String limited = getString(limitedKey);
    return (!isCommercial()) && ((limited == null) || (limited.equals("false")));
  }
  
  private boolean isOverride() {
    String str = getString(overrideKey);
    return Boolean.valueOf(str).booleanValue();
  }
  
  private boolean isCommercial() {
    String str = getString(commercialKey);
    return Boolean.valueOf(str).booleanValue();
  }
  
  private boolean isEnterprise() {
    String str = getString(enterpriseKey);
    return Boolean.valueOf(str).booleanValue();
  }
  
  private boolean isPersonal() {
    return ("1".equals(getString("Seats"))) && (StringUtils.isNotEmpty(getString("Name")));
  }
}
