package org.zeroturnaround.javarebel.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The clock of the usage statistics: every timestamp and day of the reporting package is read here, in UTC.
 */
public class Time {

  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private static volatile long offset;

  public static long currentTimeMillis() {
    return System.currentTimeMillis() + offset;
  }

  public static Date date() {
    return new Date(currentTimeMillis());
  }

  public static Calendar calendar() {
    Calendar cal = Calendar.getInstance(UTC);
    cal.setTimeInMillis(currentTimeMillis());
    return cal;
  }

  public static TimeZone timeZone() {
    return UTC;
  }

  /**
   * Moves the clock by the given amount (tests and time-travel runs only).
   */
  static void shift(long millis) {
    offset += millis;
  }
}
