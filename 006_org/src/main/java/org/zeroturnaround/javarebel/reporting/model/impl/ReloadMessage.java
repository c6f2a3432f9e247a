/*
 * Builds the report for a Reload event from the shared StatisticsMessage values plus
 * reload-specific keys. A snapshot of the preferences is taken once and used for every read. The
 * live preferences object is the one written to, so the first-reload marker is stored for later
 * messages.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class ReloadMessage {
  public static ReportMessage create(SDKLicenseInfo info, Preferences preferences, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    ReadOnlyPreferences readOnly = preferences.snapshot();
    ReportMessage values = new ReportMessage(MessageType.Reload, info);
    StatisticsMessage.licenceAndJvmValues(values, userMetadata, jRebelMetadata, readOnly);
    StatisticsMessage.systemPropertyValues(values);
    StatisticsMessage.statisticsValues(values, statistics);
    values.add("reloaded", String.valueOf(Boolean.TRUE));
    // Entries from the first-reload helper are added after the shared values, so a key they share
    // overwrites the earlier value in its original position.
    Map<String, String> firstReloadProperties = FirstReloadUtil.createPropertiesForReloadMessage(statistics, readOnly, preferences);
    for(Map.Entry<String, String> entry : firstReloadProperties.entrySet()) {
      values.add(entry.getKey(), entry.getValue());
    }

    // Only a positive first saved redeploy time is formatted; a zero or negative value leaves the
    // key out.
    if (statistics.getFirstSavedRedeploy() > 0) {
      values.add("reload.first-time", StatisticsMessage.toUtcTimeString(statistics.getFirstSavedRedeploy()));
    }

    if (!info.isLicenseSourceRemoting()) {
      String checkKey = "reload.is-first.sent";
      // The flag is read from the snapshot and then set in the live preferences, so a later
      // message that reads a fresh snapshot skips the track-only is-first key; remoting licences
      // never send it.
      if (!readOnly.getBoolean(checkKey, false)) {
        preferences.putBoolean(checkKey, true);
        values.addTrackOnly("reload.is-first", true);
      }
    }

    return values;
  }
}
