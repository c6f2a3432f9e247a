package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicenceType;

/**
 * Represents JavaRebel licence data.
 *
 */
public abstract class LicenceData
{
  // keys for parsing license file
  private static final String orderIdKey = "OrderId";
  private static final String productKey = "Product";
  private static final String commentKey = "Comment";
  private static final String emailKey = "Email";
  private static final String organizationKey = "Organization";
  private static final String nameKey = "Name";
  
  private static final String firstNameKey = "firstName";
  private static final String lastNameKey = "lastName";
  
  private static final String uidKey = "uid";
  private static final String versionKey = "version";
  private static final String zeroIdKey = "ZeroId";
  private static final String accountIdKey = "AccountId";
  private static final String tagsKey = "tags";
  
  private static String seatsKey = "Seats";
  private static String defaultVersion = "1.x";
  
  private Map<String, ?> properties;
  
  public LicenceData(Map<String, ?> properties) {
    this.properties = properties;
  }
  
  protected final String getString(String key) {
    return (String) properties.get(key);
  }
  
  protected final java.util.Date getDate(String key) {
    return (java.util.Date) properties.get(key);
  }
  
  protected final int getInt(String key) {
    Integer i = (Integer) properties.get(key);
    return i != null ? i.intValue() : -1;
  }
  
  public final String getVersion() {
    return getString(versionKey);
  }
  
  public final String getUid() {
    return getString(uidKey);
  }
  
  public final String getName2() {
    return getString(nameKey);
  }
  
  public final String getFirstName() {
    return getString(firstNameKey);
  }
  
  public final String getLastName() {
    return getString(lastNameKey);
  }
  
  public final String getOrganization() {
    return getString(organizationKey);
  }
  
  public final String getEmail() {
    return getString(emailKey);
  }
  
  public final String getComment() {
    return getString(commentKey);
  }
  
  public final String getProduct() {
    return getString(productKey);
  }
  
  public final String getOrderId() {
    return StringUtils.trimToNull(getString(orderIdKey));
  }
  
  public final String getZeroId() {
    return getString(zeroIdKey);
  }
  
  public final String getAccountId() {
    return getString(accountIdKey);
  }
  
  public final List<String> getTags() {
    String[] tags = (String[]) properties.get(tagsKey);
    return tags == null ? Collections.<String>emptyList() : Arrays.asList(tags);
  }
  
  private Map<String, ?> getProperties() {
    return properties;
  }
  
  public abstract LicenceType getType();
  
  public abstract java.util.Date getValidFrom();
  
  public abstract java.util.Date getValidUntil();
  
  public abstract int getValidDays();
  
  public abstract SeatCount getSeatCount();
  
  public static LicenceData create(Map<String, ?> map) {
    LicenceData data;
    if ("2.0".equals(map.get(versionKey))) {
      data = new StructuredLicenceData(map);
    } else {
      data = new LegacyLicenceData(map);
    }
    return data;
  }
}
