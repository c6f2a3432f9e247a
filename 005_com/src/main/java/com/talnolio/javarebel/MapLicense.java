/*
 * Derives license properties from a string-keyed map read through LicenseProperties getters: the
 * license type, the validity window, the grace period and the seat limit. Several answers combine
 * keys; evaluation status, for one, depends on both the commercial and limited entries.
 */
package com.talnolio.javarebel;

import java.util.Date;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenseType;

/**
 * Map based license.
 */
final class MapLicense extends LicenseProperties {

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
  private static final String unlimitedValue = "Unlimited";
  private static final String floatingValue = "floating";
  private static final String dedicatedValue = "dedicated";
  private static final String managedValue = "managed";

  MapLicense(Map<String, ?> map) {
    super(map);
  }

  /**
   * Precedence is an explicit Type of floating, dedicated or managed, then commercial, then
   * evaluation, enterprise, personal, and BASE last. For example, commercial=true with Type=trial
   * gives FULL, because the unrecognised Type falls through.
   */
  @Override
  public final LicenseType getType() {
    final String type = getString(typeKey);
    if (type != null) {
      if (type.equals(floatingValue)) {
        return LicenseType.FLOATING;
      } else if (type.equals(dedicatedValue)) {
        return LicenseType.DEDICATED;
      } else if (type.equals(managedValue)) {
        return LicenseType.MANAGED;
      }
    }
    
    if (this.isCommercial()) {
      return LicenseType.FULL;
    }
    
    if (this.isEvaluation()) {
      return LicenseType.EVALUATION;
    } else if (this.isEnterprise()) {
      return LicenseType.ENTERPRISE;
    } else if (this.isPersonal()) {
      return LicenseType.PERSONAL;
    } else {
      return LicenseType.BASE;
    }
  }

  @Override
  public final Date getValidFrom() {
    // The validFrom entry takes priority, limitedFrom is read only when it yields null, and null
    // comes back when both do.
    Date result = getDate(validFromKey);
    if (result == null) {
      result = getDate(limitedFromKey);
    }
    return result;
  }

  @Override
  public final Date getValidUntil() {
    Date result = getDate(validUntilKey);
    if (result == null) {
      result = getDate(limitedUntilKey);
    }
    return result;
  }

  /**
   * Only an evaluation license without override=true gets the fixed 14 days; every other case
   * returns -1.
   */
  @Override
  public final int getGracePeriodDays() {
    if (this.isEvaluation()) {
      if (!this.isOverride()) {
        return 14;
      }
    }
    return -1;
  }

  @Override
  public final SeatCount getSeatLimit() {
    if (unlimitedValue.equals(getString("Seats"))) {
      return SeatCount.unlimited();
    }
    else {
      // A missing or non-numeric Seats value makes parseInt throw NumberFormatException, which
      // falls back to one seat; Seats=ten gives 1.
      final String s = getString("Seats");
      try {
        Integer seats = Integer.parseInt(s);
        return SeatCount.of(seats);
      }
      catch (NumberFormatException e) {
        return SeatCount.of(1);
      }
    }
  }

  private boolean isUnlimitedSeats() {
    return unlimitedValue.equals(getString("Seats"));
  }

  /**
   * Limited must be absent or exactly the lowercase string false, so limited=FALSE makes the
   * license non-evaluation.
   */
  private boolean isEvaluation() {
    String limited = getString(limitedKey);
    return (!this.isCommercial() && (limited == null || limited.equals("false")));
  }

  private boolean isOverride() {
    return Boolean.valueOf(getString(overrideKey));
  }
  
  private boolean isCommercial() {
    // Boolean.valueOf accepts true in any letter case and treats null or any other text as false.
    return Boolean.valueOf(getString(commercialKey));
  }

  private boolean isEnterprise() {
    return Boolean.valueOf(getString(enterpriseKey));
  }

  private boolean isPersonal() {
    // A personal license names its owner and has exactly one seat
    return "1".equals(getString("Seats"))
           &&
           StringUtils.isNotEmpty(getString("Name"));
  }
}
