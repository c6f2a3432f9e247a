package org.zeroturnaround.jrebel.client.stats;

import java.util.Locale;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

/**
 * The "time saved" text of the IDE settings: redeploys (and remote syncs) avoided in the last 30 and 365 days, times the
 * redeploy time the user set ("rebel.stats.time").
 */
public class TimeSavedStats {

  public static String getText() {
    MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
    float redeploySeconds = stats.getRedeployLengthInSeconds();
    return line("30 days", stats.getRedeployCountLast30Days() + stats.getRemoteSyncCountLast30Days(), redeploySeconds) + "\n"
        + line("365 days", stats.getRedeployCountLast365Days() + stats.getRemoteSyncCountLast365Days(), redeploySeconds);
  }

  private static String line(String period, int redeploys, float redeploySeconds) {
    return String.format(Locale.US, "Last %s: %d redeploys avoided, %.1f hours saved", period, redeploys,
        redeploys * redeploySeconds / 3600f);
  }
}
