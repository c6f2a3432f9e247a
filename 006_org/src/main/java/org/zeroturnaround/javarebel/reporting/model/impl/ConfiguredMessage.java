/*
 * Builds the report sent for a Configured event. It starts with the shared licence, JVM, system
 * property and statistics values from StatisticsMessage. It then adds a configured flag and the
 * first configuration time as a UTC string, plus a monitored flag only when a directory is
 * monitored.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ConfiguredMessage {
  public static ReportMessage create(SDKLicenseInfo info, long firstTime, boolean directoryMonitored, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, ReadOnlyPreferences preferences, MetricsStatistics statistics) {
    ReportMessage values = new ReportMessage(MessageType.Configured, info);
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, preferences);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);

    values.add("configured", String.valueOf(Boolean.TRUE));
    values.add("configured.first-time", StatisticsMessage.toUtcTimeString(firstTime));
    // When no directory is monitored the key is left out entirely rather than sent as false.
    if (directoryMonitored) {
      values.add("monitored", String.valueOf(Boolean.TRUE));
    }

    return values;
  }

}
