/*
 * Converts between Calendar values, formatted strings and epoch milliseconds, delegating
 * formatting to DateFormatUtil.format2 and mapping a null input to a null result.
 */
package com.talnolio.javarebel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Util class for converting date to string. For converting specifically calendar.
 */
public final class CalendarUtil {

  public static String formatDateTime(Calendar c) {
    if (c == null) {
      return null;
    }
    return DateFormatUtil.format2(c.getTime(), "yyyy-MM-dd HH:mm:ss");
  }

  private static String formatDate(Calendar c) {
    if (c != null) {
      return DateFormatUtil.format2(c.getTime(), "yyyy-MM-dd");
    } else {
      return null;
    }
  }

  private static long millisDifference(@Nonnull Calendar c1, @Nonnull Calendar c2) {
    return c1.getTimeInMillis() - c2.getTimeInMillis();
  }

  private static int dayDifference(Calendar cal1, Calendar cal2) {
    long mdiff = cal1.getTimeInMillis() - cal2.getTimeInMillis();
    // Integer division truncates toward zero, so a 36-hour gap gives 1 and a gap of minus 36 hours
    // gives -1.
    return (int) (mdiff / (TimeUnit.DAYS.toMillis(1)));
  }
  
  private static Calendar parseDateTime(String timestamp) {
    if (timestamp == null) {
      return null;
    }
    try {
      Calendar c = Calendar.getInstance();
      // Appending the zone makes the pattern's z field read the wall-clock text as GMT instead of
      // the default zone; text that does not match the pattern yields null.
      String gmtString = timestamp + " GMT";
      c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(gmtString));
      return c;
    } catch (ParseException e) {
      return null;
    }
  }

  /**
   * The Calendar uses the default time zone and locale; only the instant comes from the argument.
   */
  public static Calendar calendarFromMillis(long milliseconds) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(milliseconds);
    return c;
  }

  public static Calendar calendarFromBoxedMillis(Long boxedMillis) {
    if (boxedMillis == null) {
      return null;
    }
    return calendarFromMillis(boxedMillis);
  }

}
