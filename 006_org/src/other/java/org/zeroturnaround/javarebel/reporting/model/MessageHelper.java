/*
 * Static helpers for report messages: mapping licence info to the source and type labels sent in
 * reports, formatting instants as UTC timestamps with milliseconds, and null-or-empty checks for
 * strings and lists.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

public class MessageHelper {
  public static String getLicenseSource(SDKLicenseInfo info) {
    // Only licence source 3 with the server GUID "CLS" gets the fixed label; every other case uses
    // the licence's own source string.
    if (info.getLicenseSource() == 3 && isZtlmLicense(info)) {
      return "ZTLM";
    } else {
      return info.getSourceAsString();
    }
  }

  public static String getLicenseType(SDKLicenseInfo info) {
    // For source 3 the checks run in order, so a "CLS" server GUID wins over the evaluation flag,
    // which wins over the seat pool type; anything else falls back to MANAGED.
    if (info.getLicenseSource() == 3) {
      if (isZtlmLicense(info)) {
        return "HOSTED";
      } else if (info.isLicenseServerIsEvaluationLicense()) {
        return "EVALUATION";
      } else if ("rebelsuite".equals(info.getLicenseServerSeatPoolType())) { 
        return "REBELSUITE";
      }
      else {
        return "MANAGED";
      }
    } else {
      return info.getTypeAsString();
    }
  }

  private static boolean isZtlmLicense(SDKLicenseInfo info) {
    return "CLS".equals(info.getLicenseServerGuid());
  }

  public static String getUTCTimestampFor(String date, String dateFormat) {
    try {
      // The input is parsed as UTC and re-emitted in the millisecond pattern; a string that does
      // not match raises an unchecked RuntimeException wrapping the original ParseException.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return getTimestampFor(simpleDateFormat.parse(date));
    } catch (ParseException e) {
      throw new RuntimeException(date + " does not conform to the given date format '" + dateFormat + "'", e);
    }
  }
  public static String getTimestampFor(Date date) {
    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    df.setTimeZone(tz);
    return df.format(date);
  }

  public static boolean isBlank(String str) {
    // Whitespace-only strings count as blank because the string is trimmed before its length is
    // checked.
    return str == null || str.trim().length() == 0;
  }
  public static boolean isBlank(List<?> list) {
    return list == null || list.isEmpty();
  }

}
