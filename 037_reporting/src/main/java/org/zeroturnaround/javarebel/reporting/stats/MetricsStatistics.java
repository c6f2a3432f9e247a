/*
 * Declares the full statistics contract on top of the empty IMetricsStatistics: writer methods
 * that record startups, heartbeats, reloads and remote syncs, readers for counts over fixed 30-
 * and 365-day windows or since a given time, and daily breakdowns between two LocalDate bounds.
 * DailyStatType is a closed set of named keys, and Daily exposes one day's figures, looked up by
 * those keys through getStat.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public interface MetricsStatistics extends IMetricsStatistics {

  StatisticsRepository getStatisticsRepository();

  float getRedeployLengthInSeconds();

  int getRedeployCountLast30Days();

  int getRedeployCountLast365Days();

  int getRemoteSyncCountLast30Days();

  int getRemoteSyncCountLast365Days();

  void writeStartup();

  long getLastRedeployTime();

  int getHistoryLengthInDays();

  long getFirstSavedRedeploy();

  int getTurnaroundTime();

  long getTotalRedeployCount(long startTime);

  long getTotalRemoteSyncCount(long startTime);

  long getRedeployCountThisHeartbeatInterval();

  void writeHeartbeat();

  void writeReload(String[] jarsToReload);

  void writeRemoteSync();

  void updateAppInfo();

  void clearUsedContainers();

  UsedContainer[] getUsedContainers();

  long getTimeToReadRedeployStats();

  String getCloudPlatform();

  /**
   * The boolean lets a caller ask for days with no recorded activity to be included; the overload
   * below takes no such flag.
   */
  List<Daily> getDailyStatistics(LocalDate since, LocalDate until, boolean includeEmptyDays);

  List<Daily> getDailyStatistics(LocalDate sinceDate, LocalDate untilDate);

  void initStatsListeners();

  /**
   * Typesafe-enum pattern: the private constructor makes the five public constants the only
   * instances, so they can be compared by identity, and toString returns the name each was built
   * with.
   */
  public static final class DailyStatType {

    public static final DailyStatType STARTUP = new DailyStatType(
        "STARTUP");
    public static final DailyStatType RELOAD = new DailyStatType(
        "RELOAD");
    public static final DailyStatType RELOADABLE_CLASSES = new DailyStatType(
        "RELOADABLE_CLASSES");
    public static final DailyStatType MAX_HEAP_SIZE = new DailyStatType(
        "MAX_HEAP_SIZE");
    public static final DailyStatType MAX_MEMORY_USED = new DailyStatType(
        "MAX_MEMORY_USED");

    private DailyStatType(String name) {
      this.name = name;
    }

    private final String name;

    @Override
    public String toString() {
      return name;
    }
  }

  public interface Daily {

    /**
     * Expects one of the DailyStatType constants as the key.
     */
    int getStat(DailyStatType dailyStatType);

    Map<String, String> getProperties();

    LocalDate getDate();

    int getStartupCount();

    String getDevelopmentPattern();

    int getAverageTimeByDeploy();

    int getAverageTimeByStart();

    int getAverageTimeSavedByDeploy();

    int getAverageTimeSavedByStart();
  }
}
