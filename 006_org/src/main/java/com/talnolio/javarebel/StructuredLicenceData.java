package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;

final class StructuredLicenceData extends LicenceData
{
  StructuredLicenceData(Map<String, ?> map) {
    super(map);
  }
  
  public final LicenceType getType() {
    String typeString = getString("type");
    for (LicenceType t : LicenceType.values()) {
      if (t.getName().equals(typeString)) {
        return t;
      }
    }
    return LicenceType.UNLICENSED;
  }
  
  public final Date getValidFrom() {
    return getDate("validFrom");
  }
  
  public final Date getValidUntil() {
    return getDate("validUntil");
  }
  
  public final int getValidDays() {
    return getInt("validDays");
  }
  
  public final SeatCount getSeatCount() {
    throw new RuntimeException("not implemented!");
  }
}
