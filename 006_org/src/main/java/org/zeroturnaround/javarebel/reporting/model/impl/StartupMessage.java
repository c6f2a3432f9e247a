/*
 * Builds the report for a Startup event. It holds the shared licence, JVM, system property and
 * statistics values, then the first startup time formatted as a UTC string and the total startup
 * count.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class StartupMessage {
  public static ReportMessage create(SDKLicenseInfo info, long firstTime, long totalStartupCount, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, ReadOnlyPreferences preferences, MetricsStatistics statistics) {
    ReportMessage values = new ReportMessage(MessageType.Startup, info);
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);

    // firstTime is taken as epoch milliseconds and formatted to second precision with no zone
    // suffix.
    values.add("startup.first-time", StatisticsMessage.toUtcTimeString(firstTime));
    // The count is stored as its decimal string, like the statistics values, rather than as a
    // number.
    values.add("startup.count-total", String.valueOf(totalStartupCount));

    return values;
  }
}
