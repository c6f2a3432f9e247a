package com.talnolio.jrebel.android.studio;

import org.joda.time.DateTime;

/**
 * Metrics property values.
 */
class MetricsUtil {
  static String toStringValue(DateTime dateTime) {
    return dateTime == null ? null : dateTime.toString();
  }
}
