/*
 * Holds one report event: its type, licence info, a creation timestamp and an ordered property
 * map. Builders add properties and can mark them track-only or identify-only. remove only records
 * a key as excluded. Each property view copies the map and filters out removed keys, plus the keys
 * reserved for the other view. The distinct id is resolved from preferences through a fallback
 * chain.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.bundled.org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;

public class ReportMessage {
  private final MessageType type;
  private final SDKLicenseInfo info;
  private String timestamp;
  /**
   * Insertion-ordered, so properties come out in the order first added; re-adding a key replaces
   * its value without moving it.
   */
  private final Map<String, Object> props = new LinkedHashMap<String, Object>();
  private final Set<String> trackOnlyProps = new HashSet<String>();
  private final Set<String> identifyOnlyProps = new HashSet<String>();
  /**
   * Keys listed here stay in props but are filtered from every view, including keys added again
   * after the removal.
   */
  private final Set<String> removedProps = new HashSet<String>();

  public ReportMessage(MessageType type, SDKLicenseInfo info) {
    this.type = type;
    this.info = info;
    // Stamped once at construction with millisecond UTC precision; setTimestamp can replace it
    // later.
    this.timestamp = MessageHelper.getTimestampFor(Time.date());
  }

  public MessageType getType() {
    return type;
  }

  public SDKLicenseInfo getLicenseInfo() {
    return info;
  }

  /**
   * Tries the Base64 form of the email_distinct_id bytes, then jr_installation_guid, then the
   * licence GUID; the result is null only if all three are null.
   */
  public String getId(PreferencesSnapshot preferences) {
    String distinctId = getPrefsDistinctId(preferences);
    if (distinctId == null) {
      distinctId = preferences.get("jr_installation_guid");
    }
    if (distinctId == null) {
      // fall back to the license GUID
      distinctId = info.getGuid();
    }
    return distinctId;
  }

  private String getPrefsDistinctId(PreferencesSnapshot preferences) {
    byte[] data = preferences.getBytes("email_distinct_id");
    if(data == null) {
      return null;
    } else {
      return Base64.encodeBase64String(data);
    }
  }

  public String getDistinctIdType(PreferencesSnapshot preferences) {
    if(preferences.keys().contains("email_distinct_id")) {
      return "hash";
    }
    else {
      return "installation-guid";
    }
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Compares the licence type with 129; a message built with null licence info throws a
   * NullPointerException here.
   */
  public boolean isEval() {
    return getLicenseInfo().getLicenseType() == 129;
  }

  public ReportMessage add(String key, Object value) {
    props.put(key, value);
    return this;
  }
  
  /**
   * Unlike add, a null value is skipped, so it cannot overwrite an existing value for the key.
   */
  public ReportMessage addIfNotNull(String key, Object value) {
    if(value != null) {
      props.put(key, value);
    }
    return this;
  }

  /**
   * A key marked here still appears in getProperties and getTrackProperties but is left out of
   * getIdentifyProperties.
   */
  public ReportMessage addTrackOnly(String key, Object value) {
    add(key, value);
    trackOnlyProps.add(key);
    return this;
  }

  public ReportMessage addIdentifyOnly(String key, Object value) {
    add(key, value);
    identifyOnlyProps.add(key);
    return this;
  }

  public ReportMessage remove(String key) {
    removedProps.add(key);
    return this;
  }

  public Map<String, Object> getProperties() {
    Map<String, Object> copy = new LinkedHashMap<String, Object>(props);
    copy.keySet().removeAll(removedProps);
    return copy;
  }

  public final Map<String, Object> getTrackProperties() {
    Map<String, Object> result = new LinkedHashMap<String, Object>(props);
    result.keySet().removeAll(removedProps);
    result.keySet().removeAll(identifyOnlyProps);
    return result;
  }

  /**
   * Example: after add(a), addTrackOnly(b), addIdentifyOnly(c) and remove(a), track properties are
   * {b} and identify properties are {c}.
   */
  public Map<String, Object> getIdentifyProperties() {
    Map<String, Object> result = new LinkedHashMap<String, Object>(props);
    result.keySet().removeAll(removedProps);
    result.keySet().removeAll(trackOnlyProps);
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getType().getName());
    sb.append(" ").append(getType()).append("\n");
    Map<String, Object> p = getProperties();
    for (Map.Entry<String, Object> pair : p.entrySet()) {
      sb.append(" ").append(pair.getKey()).append("=").append(pair.getValue()).append("\n");
    }
    return sb.toString();
  }
}
