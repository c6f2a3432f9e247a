/*
 * Implements the statistics contract as a no-op: write methods and listener setup ignore their
 * calls, numeric reads return zero, and the list and array reads return empty containers. Callers
 * can therefore use it where statistics are switched off without null checks on those results. Two
 * reads still return null, the repository and the cloud platform, so those need guarding.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class NopMetricsStatistics implements MetricsStatistics {

  /**
   * One shared unmodifiable list serves both daily-statistics overloads; a caller that tries to
   * add to it gets UnsupportedOperationException.
   */
  private final List<Daily> empty = Collections.unmodifiableList(new ArrayList<MetricsStatistics.Daily>());
 
  @Override
  public StatisticsRepository getStatisticsRepository() {
    // Null rather than a repository object, so callers must check before using it.
    return null;
  }

  @Override public float getRedeployLengthInSeconds() {
    return 0;
  }

  @Override public int getRedeployCountLast30Days() {
    return 0;
  }

  @Override public int getRedeployCountLast365Days() {
    return 0;
  }

  @Override public void writeStartup() {
  }

  @Override public long getLastRedeployTime() {
    return 0;
  }

  @Override public int getHistoryLengthInDays() {
    return 0;
  }

  @Override public long getFirstSavedRedeploy() {
    return 0;
  }

  @Override public int getTurnaroundTime() {
    return 0;
  }

  @Override public long getTotalRedeployCount(long question) {
    return 0;
  }

  @Override public long getRedeployCountThisHeartbeatInterval() {
    return 0;
  }

  @Override public void writeHeartbeat() {
  }

  @Override public void writeReload(String[] strings) {
  }

  @Override public void writeRemoteSync() {}

  @Override public void updateAppInfo() {
  }

  @Override public void clearUsedContainers() {
  }

  @Override public UsedContainer[] getUsedContainers() {
    // A new zero-length array on each call lets callers loop over containers without a null check.
    return new UsedContainer[0];
  }

  @Override
  public long getTimeToReadRedeployStats() {
    return 0;
  }

  @Override
  public List<Daily> getDailyStatistics(LocalDate since, LocalDate until, boolean includeEmptyDays) {
    return empty;
  }

  @Override
  public List<Daily> getDailyStatistics(LocalDate sinceDate, LocalDate untilDate) {
    // Forwards with includeEmptyDays false, which here yields the same shared empty list as the
    // three-argument form.
    return getDailyStatistics(sinceDate, untilDate, false);
  }

  @Override
  public void initStatsListeners() {}

  @Override
  public int getRemoteSyncCountLast30Days() {
    return 0;
  }

  @Override
  public int getRemoteSyncCountLast365Days() {
    return 0;
  }

  @Override
  public long getTotalRemoteSyncCount(long beforeTimestamp) {
    return 0;
  }

@Override
public String getCloudPlatform() {
	return null;
}
}
