package com.talnolio.javarebel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Date helpers. Every Calendar is created in the default time zone and locale.
 */
public final class CalendarUtil {
  /**
   * Converts a date into human readable representation (yyyy-MM-dd HH:mm:ss)
   *
   * @param calendar Date
   * @return String
   */
  public static String formatDateTime(Calendar calendar) {
    // A null input gives a null result, so optional dates can be passed straight through.
    if (calendar == null) return null;
    return DateFormatUtil.format(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
  }

  /**
   * Converts a date into human readable representation (yyyy-MM-dd)
   *
   * @param calendar Date
   * @return String
   */
  private static String formatDate(Calendar calendar) {
    if (calendar != null) return DateFormatUtil.format(calendar.getTime(), "yyyy-MM-dd");
    return null;
  }

  /**
   * Gets number of milliseconds between two Calendars: date1 – date2.
   * @param date1 Calendar1
   * @param date2 Calendar2
   * @return long milliseconds
   */
  private static long diffMillis(Calendar date1, Calendar date2) {
    return date1.getTimeInMillis() - date2.getTimeInMillis();
  }

  /**
   * Gets number of days between two Calendars: date1 – date2.
   * @param date1 Calendar1
   * @param date2 Calendar2
   * @return int days
   */
  private static int diffDays(Calendar date1, Calendar date2) {
    // Truncates toward zero, so 36 hours gives 1 and -36 hours gives -1. A day is a fixed 24 hours
    // here, so a daylight-saving shift can change the result.
    return (int)((date1.getTimeInMillis() - date2.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
  }

  private static Calendar parseGmtDateTime(String s) {
    if (s == null) return null;
    try {
      Calendar c = Calendar.getInstance();
      // The appended zone is read by the "z" pattern, so the text is taken as GMT rather than the
      // default zone.
      String gmtString = s + " GMT";
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
      c.setTime(df.parse(gmtString));
      return c;
    }
    catch (ParseException e) {
      // Text that cannot be parsed yields null instead of an exception.
      return null;
    }
  }

  public static Calendar toCalendar(long epochMillis) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(epochMillis);
    return c;
  }

  /**
   * Overload that accepts null. Any Number is narrowed with longValue, so fractions are dropped.
   */
  public static Calendar toCalendar(Number epochMillis) {
    if (epochMillis == null) return null;
    return toCalendar(epochMillis.longValue());
  }
}
