package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

/** Human readable values for the log. */
public class PrettyPrint {

  /** A duration in milliseconds as "2d 3h 4m 5s" (largest units first, zero units left out). */
  public static String duration(long millis) {
    if (millis < 1000) {
      return millis + "ms";
    }
    long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
    long[] amounts = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
    String[] units = {"d", "h", "m", "s"};
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < amounts.length; i++) {
      if (amounts[i] != 0) {
        buf.append(buf.length() == 0 ? "" : " ").append(amounts[i]).append(units[i]);
      }
    }
    return buf.toString();
  }
}
