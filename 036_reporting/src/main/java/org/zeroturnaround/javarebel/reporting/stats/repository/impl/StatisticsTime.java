package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.reporting.Time;

/**
 * Day ids of the statistics file: whole UTC days since the epoch.
 */
public class StatisticsTime {

  private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

  public static long getCurrentDayId() {
    return getDayIdFromUTCTime(Time.currentTimeMillis());
  }

  public static long getDayIdFromUTCTime(long utcMillis) {
    return Math.floorDiv(utcMillis, MILLIS_PER_DAY);
  }

  public static long getUTCTimeFromDayId(long dayId) {
    return dayId * MILLIS_PER_DAY;
  }
}
