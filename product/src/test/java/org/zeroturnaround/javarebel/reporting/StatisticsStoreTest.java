package org.zeroturnaround.javarebel.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.DailyStatType;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.stats.TimeSavedStats;

class StatisticsStoreTest {

  private static final long DAY = 24L * 60 * 60 * 1000;
  private final File file = new File(RebelFileLayout.getPreferredMetaDataDir(), "stats.bin");
  private long shifted;

  @BeforeEach
  void emptyStore() {
    file.delete();
    MetricsStatisticsProvider.close();
  }

  @AfterEach
  void resetClock() {
    Time.shift(-shifted);
    MetricsStatisticsProvider.close();
  }

  @Test
  void reloadsAreCountedPerDayAcrossMidnightAndSurviveARestart() {
    MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
    stats.writeReload(null);
    stats.writeReload(new String[] { "web-app" });
    shift(DAY);
    stats.writeReload(null);

    MetricsStatisticsProvider.close(); // a restart reads the file again
    MetricsStatistics restarted = MetricsStatisticsProvider.getInstance();
    LocalDate today = LocalDate.now();
    List<MetricsStatistics.Daily> days = restarted.getDailyStatistics(today.plusDays(-1), today.plusDays(1));
    assertEquals(2, days.size());
    assertEquals(2, days.get(0).getStat(DailyStatType.RELOAD));
    assertEquals(1, days.get(1).getStat(DailyStatType.RELOAD));
    assertEquals(today, days.get(1).getDate());
    assertEquals(3, restarted.getRedeployCountLast30Days());
    assertEquals(3, restarted.getTotalRedeployCount(Time.currentTimeMillis()));
  }

  @Test
  void aMalformedStatsFileStartsEmptyStatisticsAndIsRewritten() throws Exception {
    Files.write(file.toPath(), "not a stats file".getBytes(StandardCharsets.UTF_8));
    MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
    assertEquals(0, stats.getRedeployCountLast30Days());
    stats.writeReload(null);

    MetricsStatisticsProvider.close();
    assertEquals(1, MetricsStatisticsProvider.getInstance().getRedeployCountLast30Days());
  }

  @Test
  void timeSavedIsTheRedeploysAvoidedTimesTheRedeployTime() {
    MetricsStatistics stats = MetricsStatisticsProvider.getInstance();
    for (int i = 0; i < 4; i++) {
      stats.writeReload(null);
    }
    String hours = String.format(java.util.Locale.US, "%.1f", 4 * RebelConf.turnaroundTime() / 3600f);
    assertTrue(TimeSavedStats.getText().startsWith("Last 30 days: 4 redeploys avoided, " + hours + " hours saved"),
        TimeSavedStats.getText());
  }

  private void shift(long millis) {
    Time.shift(millis);
    shifted += millis;
  }
}
