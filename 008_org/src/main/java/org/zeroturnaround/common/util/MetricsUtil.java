package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.reporting.model.MessageHelper;

/**
 * Date formats of the metrics properties and message timestamps (UTC).
 */
public class MetricsUtil {

  private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

  /** A property time: "2024-05-01T13:45:10". */
  public static String toMixPanelDateFormat(long millis) {
    return format("yyyy-MM-dd'T'HH:mm:ss", millis);
  }

  /** A property date: "2024-05-01". */
  public static String toMixPanelShortDateFormat(long millis) {
    return format("yyyy-MM-dd", millis);
  }

  /** A message timestamp truncated to the start of its day: "2024-05-01T00:00:00.000Z". */
  public static String toMixPanelTruncatedDateFormat(long millis) {
    return MessageHelper.getTimestampFor(new Date(millis - Math.floorMod(millis, MILLIS_PER_DAY)));
  }

  private static String format(String pattern, long millis) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }
}
