package org.zeroturnaround.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Times as the metrics backend (Mixpanel) takes them: UTC, ISO-8601 without a zone. */
public class MetricsUtil {

  private static String format(String pattern, long millis) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  /** "2024-01-15T12:30:05" */
  public static String toMixPanelDateFormat(long millis) {
    return format("yyyy-MM-dd'T'HH:mm:ss", millis);
  }

  /** "2024-01-15" */
  public static String toMixPanelShortDateFormat(long millis) {
    return format("yyyy-MM-dd", millis);
  }

  /** The day only: "2024-01-15T00:00:00" */
  public static String toMixPanelTruncatedDateFormat(long millis) {
    return format("yyyy-MM-dd'T'00:00:00", millis);
  }
}
