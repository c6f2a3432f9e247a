/*
 * Formats Date values with SimpleDateFormat patterns in the default time zone and locale,
 * returning null for a null date.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Allows basic conversion of Date to String.
 */
public final class DateFormatUtil {

  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String DATE_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
  private static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  private static String formatDateMinutes(Date date) {
    return format2(date, DATE_MINUTE_FORMAT);
  }

  public static String formatDay(Date d) {
    return format2(d, DATE_FORMAT);
  }

  public static String format2(Date date, String pattern) {
    if (date != null) {
      // A new formatter is created on every call because SimpleDateFormat keeps mutable state and
      // is not thread-safe.
      SimpleDateFormat df = new SimpleDateFormat(pattern);
      return df.format(date);
    } else {
      return null;
    }
  }

  private static boolean isSameDay(Date fileLastModified, int year, int month, int dayOfMonth) {
    Calendar modified = Calendar.getInstance();
    modified.setTime(fileLastModified);
    // Calendar.MONTH is zero-based, so the month argument is 0 for January and 11 for December.
    if (modified.get(Calendar.YEAR) == year && modified.get(Calendar.MONTH) == month && modified.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
      return true;
    }
    else {
      return false;
    }
  }

}
