/*
 * Daily statistics report: after the shared fields it adds the day's reload and startup counters,
 * Tomcat-only timing figures, and extra maps from the daily record, first-reload preferences and
 * XRebel stats. Its timestamp is pinned to the end of that day rather than the send time.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public final class StatsMessage extends StatisticsMessage {
  private final Statistics.Daily daily;
  private final Preferences preferences;

  public StatsMessage(Licensing.SDKLicenseInfo info, Statistics.Daily daily, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata, Preferences preferences) {
    super("stats", MessageType.Stats, info, userMetadata, jRebelMetadata);
    this.daily = daily;
    this.preferences = preferences;
  }

  @Override
  protected void fillValues() {
    super.fillValues();
    addValue("started", String.valueOf(Boolean.TRUE));
    // The text is "For " followed by the daily date as its string form.
    addValue("dailystats", "For " + daily.getDate());
    addValue("reload-count-griffin", daily.getStat(Statistics.DailyStatType.RELOAD));
    addValue("startup-count-griffin", daily.getStat(Statistics.DailyStatType.STARTUP));
    addValue("reload-count-legacy", daily.getStat(Statistics.DailyStatType.LEGACY_RELOAD));
    addValue("startup-count-legacy", daily.getStat(Statistics.DailyStatType.LEGACY_STARTUP));

    Statistics stats = StatisticsFactory.getInstance();

    String usedContainers[][] = stats.getUsedContainers();
    // Timing and pattern keys appear only when the first used container is named exactly TOMCAT;
    // other or no containers omit them.
    if (usedContainers.length > 0 && "TOMCAT".equals(usedContainers[0][0])) {
      addValue("average-time-by-deploy", daily.getAverageTimeByDeploy());
      addValue("average-time-by-restart", daily.getAverageTimeByStart());
      addValue("time-saved-by-deploy", daily.getAverageTimeSavedByDeploy());
      addValue("time-saved-by-restart", daily.getAverageTimeSavedByStart());
      addValue("development-pattern", daily.getDevelopmentPattern());
    }

    // The three maps are added in this order, and a later key equal to an earlier one overwrites
    // that value while keeping the earlier position.
    Map<String, String> properties = daily.getProperties();
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      addValue(entry.getKey(), entry.getValue());
    }

    for (Map.Entry<String, String> entry : FirstReloadUtil.createPropertiesForStatsMessage(preferences).entrySet()) {
      addValue(entry.getKey(), entry.getValue());
    }
    for (Map.Entry<String, String> entry : XRebelUtil.getXRebelStats(preferences).entrySet()) {
      addValue(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public String getTimestamp() {
    // A daily date D becomes "DT23:59:59.999Z", the last millisecond of that day in UTC form, so
    // the message is stamped for the day it covers.
    return daily.getDate() + "T23:59:59.999Z";
  }

}
