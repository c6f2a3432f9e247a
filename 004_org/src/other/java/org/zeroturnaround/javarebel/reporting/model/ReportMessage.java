/*
 * Base for report messages: holds a name, type, license info and metadata, and builds key/value
 * properties lazily. The first getProperties call creates the map and runs the subclass's
 * fillValues, which fills it through addValue; later calls return the same map.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;

public abstract class ReportMessage {

  private final String name;
  private final MessageType type;
  /**
   * Null until getProperties first runs, so addValue must only be called from fillValues or it
   * throws a NullPointerException.
   */
  private Map<String, Object> values;
  protected final Licensing.SDKLicenseInfo info;
  protected final UserMetadata userMetadata;
  protected final JRebelMetadata jRebelMetadata;

  protected ReportMessage(String name, MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    this.info = info;
    this.name = name;
    this.type = type;
    this.userMetadata = userMetadata;
    this.jRebelMetadata = jRebelMetadata;
  }

  public UserMetadata getUserMetadata() {
    return userMetadata;
  }
  
  public JRebelMetadata getjRebelMetadata() {
    return jRebelMetadata;
  }
  
  public final String getName() {
    return name;
  }

  public final MessageType getType() {
    return type;
  }


  public String getId() {
    return info.getGuid();
  }

  protected abstract void fillValues();
  
  public Licensing.SDKLicenseInfo getLicenseInfo() {
    return info;
  }

  public final Map<String, Object> getProperties() {
    if (values == null) {
      // LinkedHashMap keeps keys in the order fillValues adds them; re-adding a key replaces the
      // value but keeps its first position.
      values = new LinkedHashMap<String, Object>();
      fillValues();
    }

    return values;
  }

  protected void addValue(String key, Object value) {
    values.put(key, value);
  }

  public String getTimestamp() {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // A new formatter per call, since SimpleDateFormat is not thread-safe; the result is the
    // current instant in UTC with milliseconds.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); 
    df.setTimeZone(tz);
    return df.format(new Date());
  }

  @Override
  public String toString() {
    // One header line of name and type, then a " key=value" line per property; this fills the
    // properties if not yet filled.
    StringBuilder sb = new StringBuilder(getName());
    sb.append(" ").append(getType()).append("\n");

    Map<String, Object> p = getProperties();

    Iterator i = p.entrySet().iterator();
    Map.Entry pair;
    while (i.hasNext()) {
      pair = (Map.Entry)i.next();
      sb.append(" ").append(pair.getKey()).append("=").append(pair.getValue()).append("\n");
    }

    return sb.toString();
  }

  public boolean isEval() {
    // 129 is the evaluation license type
    return info.getLicenseType() == 129;
  }

  public static boolean isBlank(String str) {
    // True for null, empty or whitespace-only text.
    return str == null || str.trim().length() == 0;
  }
}
