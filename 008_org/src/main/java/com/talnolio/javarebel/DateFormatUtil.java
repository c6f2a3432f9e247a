package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateFormatUtil {
  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String DATE_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
  private static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

  private static String formatMinute(Date date) {
    return format(date, DATE_MINUTE_FORMAT);
  }

  public static String formatDate(Date date) {
    return format(date, DATE_FORMAT);
  }

  /**
   * Returns null for a null date instead of throwing.
   */
  public static String format(Date date, String format) {
    if (date != null) {
      // A new SimpleDateFormat is built on each call because the class is not thread-safe and this
      // static method is shared.
      SimpleDateFormat df = new SimpleDateFormat(format);
      return df.format(date);
    }
    else {
      return null;
    }
  }


  /**
   * Compare the specified date with year, month, day
   *
   * @param date  Date
   * @param year  int
   * @param month int
   * @param day   int
   * @return If it is same day return true, otherwise return false
   */
  private static boolean isSameDay(Date date, int year, int month, int day) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Calendar.MONTH is zero-based, so January must be passed as 0. The date is read in the
    // default zone.
    if ((calendar.get(Calendar.YEAR) == year) && (calendar.get(Calendar.MONTH) == month) &&
        (calendar.get(Calendar.DATE) == day)) {
      return true;
    }
    return false;
  }
}
