/*
 * Records usage metrics (reloads, remote syncs, startups, deploy times, heap size, memory use and
 * reloadable class counts) in a StatisticsRepository, either per day id or as common all-time
 * fields, and reads them back as rolling totals and per-day Daily views. Each write method updates
 * its fields and then calls flush, which commits the repository. Events from the
 * StatisticsCollector reach the listeners only after initStatsListeners has registered them.
 * Module load data is kept only in the in-memory moduleInfos map, which writeReload, the startup
 * and deploy listeners and DailyImpl.getDevelopmentPattern all share.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.DebuggerStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

public class RepositoryMetricsStatistics implements MetricsStatistics {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  private static final String DATE_FORMAT = "yyyy-MM-dd";

  private final StatisticsRepository repository;
  /**
   * Per-module load and reload counters for this instance only; they are never persisted. The null
   * key holds server startups, and named keys hold module deploys or reloads.
   */
  private final Map<String, ModuleInfo> moduleInfos = new HashMap<String, ModuleInfo>();
  private final UsedContainerManager usedContainerManager;
  private final Preferences prefs;
  /**
   * Kept as a field because it is both registered as a collector listener and called directly by
   * updateAppInfo.
   */
  private final AppSizeStatsListener appSizeStatsListener = new AppSizeStatsListener();
  private final StatisticsCollector collector;

  public RepositoryMetricsStatistics(File baseDir, StatisticsRepository repository) {
    this(baseDir, repository, StatisticsCollectorFactory.getInstance());
  }

  public RepositoryMetricsStatistics(File baseDir, StatisticsRepository repository, StatisticsCollector collector) {
    this.repository = repository;
    this.prefs = PreferencesFactory.getInstance(baseDir);
    this.collector = collector;
    this.usedContainerManager = new UsedContainerManager(prefs);
  }

  public float getRedeployLengthInSeconds() {
    return RebelConf.turnaroundTime();
  }

  /**
   * Returns the reload count of last 30 days.
   */
  public int getRedeployCountLast30Days() {
    return getRedeployCountLastNDays(30);
  }

  /**
   * Returns the reload count of last 365 days.
   */
  public int getRedeployCountLast365Days() {
    return getRedeployCountLastNDays(365);
  }

  /**
   * Sums one daily field over today and the N-1 days before it, and days with no data count as 0.
   * N of 0 or less skips the loop and returns 0, which getTotalRedeployCount relies on.
   */
  private int getRedeployCountLastNDays(int N) {
    int redeployCount = 0;
    long currentDay = StatisticsTime.getCurrentDayId();
    for (int i = 0; i < N; i++) {
      redeployCount += repository.getDailyField(currentDay - i, DailyFieldId.RELOAD_COUNT, 0);
    }
    return redeployCount;
  }

  /**
   * Returns the remote sync count of last 30 days.
   */
  public int getRemoteSyncCountLast30Days() {
    return getRemoteSyncCountLastNDays(30);
  }

  /**
   * Returns the remote sync count of last 365 days.
   */
  public int getRemoteSyncCountLast365Days() {
    return getRemoteSyncCountLastNDays(365);
  }

  private int getRemoteSyncCountLastNDays(int N) {
    int remoteSyncCount = 0;
    long currentDay = StatisticsTime.getCurrentDayId();

    for (int i = 0; i < N; i++) {
      remoteSyncCount += repository.getDailyField(currentDay - i, DailyFieldId.REMOTE_SYNC_COUNT, 0);
    }
    return remoteSyncCount;
  }

  public void writeStartup() {
    // Each call adds one startup to today's count and commits at once.
    repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.STARTUP_COUNT, 1);

    // Converts the JVM's maximum heap from bytes to whole megabytes, so 4294967296 bytes gives
    // 4096. The larger of this value and today's stored value is kept, so the day records the
    // biggest heap seen across all startups.
    long maxHeapSize = Runtime.getRuntime().maxMemory() / 1024 / 1024; // in MB
    maxHeapSize = Math.max(maxHeapSize, repository.getDailyField(StatisticsTime.getCurrentDayId(),
        DailyFieldId.MAX_HEAP_SIZE, 0));
    repository.setDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, maxHeapSize);

    flush();
  }

  /**
   * @return timestamp in milliseconds.
   */
  public long getLastRedeployTime() {
    return repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
  }

  /**
   * @return history length in days
   */
  public int getHistoryLengthInDays() {
    // Counts whole days between the first and last saved redeploy plus one, so both on the same
    // day give 1, and 36 hours apart gives 36/24 = 1 plus 1 = 2.
    long millisInDay = 24 * 60 * 60 * 1000L;
    long lengthInMillis = getLastRedeployTime() - getFirstSavedRedeploy();
    return (int)(lengthInMillis / millisInDay) + 1;
  }

  /**
   * @return timestamp in milliseconds.
   */
  public long getFirstSavedRedeploy() {
    return repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
  }

  public int getTurnaroundTime() {
    return RebelConf.turnaroundTime();
  }

  /**
   * Gives the all-time reload total as it stood before the day of beforeTimestamp. It does this by
   * subtracting the daily counts from that day up to today. A timestamp from today gives skipNdays
   * 0 and the full total, one from yesterday subtracts today's count, and a future timestamp is
   * clamped to 0.
   */
  public long getTotalRedeployCount(long beforeTimestamp) {
    long currentDay = StatisticsTime.getCurrentDayId();
    long requestedDay = StatisticsTime.getDayIdFromUTCTime(beforeTimestamp);
    int skipNdays = (int) (currentDay - requestedDay);
    if (skipNdays < 0) skipNdays = 0;

    return repository.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT)-getRedeployCountLastNDays(skipNdays);
  }

  /**
   * Works like getTotalRedeployCount but uses the remote sync counters.
   */
  public long getTotalRemoteSyncCount(long beforeTimestamp) {
    long currentDay = StatisticsTime.getCurrentDayId();
    long requestedDay = StatisticsTime.getDayIdFromUTCTime(beforeTimestamp);
    int skipNdays = (int) (currentDay - requestedDay);
    if (skipNdays < 0) skipNdays = 0;

    return repository.getCommonField(CommonFieldId.TOTAL_RESYNC_COUNT)-getRemoteSyncCountLastNDays(skipNdays);
  }

  /**
   * @return the number of redeploys since the last heartbeat bean writing
   */
  public long getRedeployCountThisHeartbeatInterval() {
    return repository.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT);
  }

  public void writeHeartbeat() {
    // Resets the counter that writeReload increments, so getRedeployCountThisHeartbeatInterval
    // counts from this heartbeat onward.
    repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 0);
    flush();
  }

  /**
   * Counts page redeploy as 1
   * @param modules ids
   */
  public void writeReload(String[] modules) {
    // A null array still records the reload; only the per-module and tracked counts are skipped. A
    // module named twice is counted twice.
    if (modules != null) {
      for (String module : modules) {
        getModuleInfo(module).addReload();
      }
      repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.TRACKED_RELOAD_COUNT, modules.length);
    }

    repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.RELOAD_COUNT, 1);
    repository.incrementCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 1);
    repository.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1);
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, Time.currentTimeMillis());
    long firstRedeploy = repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
    // The first redeploy timestamp is set only while it is still 0, so it stays fixed after the
    // first reload.
    if (firstRedeploy == 0) {
      repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, Time.currentTimeMillis());
    }

    flush();
  }

  public void writeRemoteSync() {
    repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
    repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.REMOTE_SYNC_COUNT, 1);
    repository.setCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP, Time.currentTimeMillis());
    flush();
  }

  public void updateAppInfo() {
    appSizeStatsListener.updateAppInfo();
  }

  public void clearUsedContainers() {
    usedContainerManager.clearUsedContainers();
  }

  public UsedContainer[] getUsedContainers() {
    return usedContainerManager.getUsedContainers();
  }

  public long getTimeToReadRedeployStats() {
    return repository.getLoadTimeInMillis();
  }

  public List<Daily> getDailyStatistics(LocalDate since, LocalDate until) {
    return getDailyStatistics(since, until, false);
  }

  /**
   * The until day is exclusive, so since and until on the same day return an empty list. Days with
   * no stored data are skipped, or, if includeEmptyDays is set, filled with all-zero
   * EmptyDailyImpl entries.
   */
  public List<Daily> getDailyStatistics(LocalDate since, LocalDate until, boolean includeEmptyDays) {
    if (since == null || until == null) throw new IllegalArgumentException();
    long startDay = StatisticsTime.getDayIdFromUTCTime(since.toMillis());
    long endDay = StatisticsTime.getDayIdFromUTCTime(until.toMillis());
    List<Daily> result = new ArrayList<Daily>();
    for (long i = startDay; i < endDay; i += 1) {
      boolean dailyInfoExists = repository.isDailyInfoExists(i);
      if (dailyInfoExists) {
        result.add(new DailyImpl(i));
      } else if (includeEmptyDays && !dailyInfoExists) {
        result.add(new EmptyDailyImpl(i));
      }
    }
    return result;
  }

  public void initStatsListeners() {
    // Listeners are registered one instance each, except the app-size listener, which reuses the
    // field so updateAppInfo sees the same counters.
    collector.addItemAddedListener(new PropertyStatsListener());
    collector.addItemAddedListener(new ServerStartedStatsListener());
    collector.addItemAddedListener(new ModuleDeployStatsListener());
    collector.addItemAddedListener(appSizeStatsListener);
    collector.addItemAddedListener(usedContainerManager.createListener());
    collector.addItemAddedListener(new DebuggerStatsListener(prefs));
    collector.addItemAddedListener(new SpringStatsListener(prefs));
    collector.addItemAddedListener(new JVMLanguageStatsListener(prefs));
  }

  /**
   * Synchronized because the listener callbacks and writeReload can reach the shared HashMap,
   * which has no locking of its own. It creates an entry for a name the first time that name is
   * seen.
   */
  private synchronized ModuleInfo getModuleInfo(String name) {
    ModuleInfo moduleInfo = moduleInfos.get(name);
    if (moduleInfo == null) {
      moduleInfo = new ModuleInfo();
      moduleInfos.put(name, moduleInfo);
    }
    return moduleInfo;
  }

  private void flush() {
    repository.commit();
  }

  /**
   * A view of one stored day that reads fields from the repository on each call rather than
   * holding a copy of the values.
   */
  private class DailyImpl implements Daily {
    private final long dayId;

    DailyImpl(long dayId) {
      this.dayId = dayId;
    }

    public int getStat(DailyStatType dailyStatType) {
      if (dailyStatType == DailyStatType.STARTUP) {
        return getStat(DailyFieldId.STARTUP_COUNT);
      } else if (dailyStatType == DailyStatType.RELOAD) {
        return getStat(DailyFieldId.RELOAD_COUNT);
      } else if (dailyStatType == DailyStatType.RELOADABLE_CLASSES) {
        return getStat(DailyFieldId.RELOADABLE_CLASSES_COUNT);
      } else if (dailyStatType == DailyStatType.MAX_HEAP_SIZE) {
        return getStat(DailyFieldId.MAX_HEAP_SIZE);
      } else if (dailyStatType == DailyStatType.MAX_MEMORY_USED) {
        return getStat(DailyFieldId.MAX_MEMORY_USED);
      } else {
        throw new RuntimeException("Unknown DailyStatType constant: " + dailyStatType);
      }
    }

    /**
     * Narrows the stored long to int, and a missing field reads as 0.
     */
    private int getStat(DailyFieldId field) {
      return (int) repository.getDailyField(dayId, field, 0);
    }

    public Map<String, String> getProperties() {
      return repository.getDailyProperties(dayId);
    }

    public LocalDate getDate() {
      return LocalDate.from(StatisticsTime.getUTCTimeFromDayId(dayId));
    }

    public int getStartupCount() {
      return getStat(DailyFieldId.STARTUP_COUNT);
    }

    /**
     * Reads the in-memory module map rather than data for dayId, so every DailyImpl gives the same
     * answer within a process. With 3 server startups and a busiest module deployed 2 times, the
     * result is "restarting", and ties also give "restarting".
     */
    public String getDevelopmentPattern() {
      Iterator picIterator = moduleInfos.entrySet().iterator();
      int maxDeploy = 0;
      int numRestart = 0;
      while (picIterator.hasNext()) {
        Map.Entry<String, ModuleInfo> pair = (Map.Entry<String, ModuleInfo>) picIterator.next();
        if (pair.getKey() == null) {
          numRestart = pair.getValue().loadCount;
        } else if (pair.getValue().loadCount > maxDeploy) {
          maxDeploy = pair.getValue().loadCount;
        }
      }
      return numRestart >= maxDeploy ? "restarting" : "redeploying";
    }

    public int getAverageTimeByDeploy() {
      long deployTime = getStat(DailyFieldId.TOTAL_DEPLOY_TIME);
      int deployCount = getStat(DailyFieldId.DEPLOY_COUNT);
      return getAverageCeilValueInSeconds(deployTime, deployCount);
    }

    public int getAverageTimeByStart() {
      long startupTime = getStat(DailyFieldId.TOTAL_STARTUP_TIME);
      int startupCount = getStat(DailyFieldId.TRACKED_STARTUP_COUNT);
      return getAverageCeilValueInSeconds(startupTime, startupCount);
    }

    private int getAverageCeilValueInSeconds(long millis, int count) {
      if (count == 0) return 0;
      // Rounds up to whole seconds. For 2500 ms over 2 deploys, 1250 ms becomes 1.25 s, which
      // rounds up to 2.
      return (int) Math.ceil((double) millis / count / 1000.0);
    }

    public int getAverageTimeSavedByDeploy() {
      // Multiplies the day's rounded average deploy time by its reload count, so an average of 2 s
      // and 5 reloads gives 10.
      return getAverageTimeByDeploy() * getStat(DailyFieldId.RELOAD_COUNT);
    }

    public int getAverageTimeSavedByStart() {
      return getAverageTimeByStart() * getStat(DailyFieldId.RELOAD_COUNT);
    }
  }

  /**
   * Placeholder for a day with no stored data. Every count is 0 and the pattern is "restarting",
   * matching the tie rule in DailyImpl.getDevelopmentPattern when all counts are zero.
   */
  public static class EmptyDailyImpl implements Daily {
    private final long dayId;

    public EmptyDailyImpl(long dayId) {
      this.dayId = dayId;
    }

    public int getStat(DailyStatType dailyStatType) {
      return 0;
    }

    public Map<String, String> getProperties() {
      return Collections.emptyMap();
    }

    public LocalDate getDate() {
      return LocalDate.from(StatisticsTime.getUTCTimeFromDayId(dayId));
    }

    public int getStartupCount() {
      return 0;
    }

    public String getDevelopmentPattern() {
      return "restarting";
    }

    public int getAverageTimeByDeploy() {
      return 0;
    }

    public int getAverageTimeByStart() {
      return 0;
    }

    public int getAverageTimeSavedByDeploy() {
      return 0;
    }

    public int getAverageTimeSavedByStart() {
      return 0;
    }
  }

  private class PropertyStatsListener implements StatisticsCollector.ItemAddedListener {
    public String getType() {
      return "property";
    }

    public void itemAdded(String key, String value) {
      // Colons in both key and value are replaced with underscores before storing.
      key = key.replace(':', '_');
      value = value.replace(':', '_');
      Map<String, String> dailyProperties = repository.getDailyProperties(StatisticsTime.getCurrentDayId());
      String existingValue = dailyProperties.get(key);
      // The repository is written and committed only when the value is new or has changed, so
      // repeating the same property costs no commit.
      if (existingValue == null || !value.equals(existingValue)) {
        dailyProperties.put(key, value);
        flush();
      }
    }
  }

  private class ServerStartedStatsListener implements StatisticsCollector.ItemAddedListener {
    /**
     * Set when the listener is built in initStatsListeners, so the startup duration is measured
     * from registration to the "server" event.
     */
    private final long startupTime = Time.currentTimeMillis();

    public String getType() {
      return "server";
    }

    public void itemAdded(String key, String value) {
      long startupDuration = Time.currentTimeMillis() - startupTime;
      long currentDay = StatisticsTime.getCurrentDayId();
      repository.incrementDailyField(currentDay, DailyFieldId.TRACKED_STARTUP_COUNT, 1);
      repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_STARTUP_TIME, startupDuration);
      // Uses the null module key, which getDevelopmentPattern reads as the restart count.
      getModuleInfo(null).addLoadtime(false, startupDuration);
      flush();
    }
  }

  private class ModuleDeployStatsListener implements StatisticsCollector.ItemAddedListener {
    public String getType() {
      return "module";
    }

    public void itemAdded(String key, String value) {
      // Expects a value of the form "flag:millis". The duration is at least 1 ms, and a value
      // without a colon or with a non-numeric duration throws.
      String[] split = value.split(":");
      long deployDuration = Math.max(Long.parseLong(split[1]), 1);
      long currentDay = StatisticsTime.getCurrentDayId();
      repository.incrementDailyField(currentDay, DailyFieldId.DEPLOY_COUNT, 1);
      repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_DEPLOY_TIME, deployDuration);

      ModuleInfo moduleInfo = getModuleInfo(key.replace(':', '_'));
      // A module's first deploy in this process is also added to the day's total startup time.
      if (moduleInfo.loadCount == 0) {
        repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_STARTUP_TIME, deployDuration);
      }
      // Only the exact string "true" in the first part sets hasRebelXml.
      moduleInfo.addLoadtime("true".equals(split[0]), deployDuration);
      flush();
    }
  }

  private class AppSizeStatsListener implements StatisticsCollector.ItemAddedListener {
    /**
     * Counts classes reported since this listener was created. It is written to the repository
     * only from updateAppInfo.
     */
    private long reloadableClasses;
    private long reloadableClassesTimestamp;
    private long lastAppSizeSavedTimestamp;
    private long startupTime = Time.currentTimeMillis();

    public String getType() {
      return "app-size";
    }

    public void itemAdded(String key, String value) {
      reloadableClasses++;
      this.reloadableClassesTimestamp = Time.currentTimeMillis();
    }

    void updateAppInfo() {
      long now = Time.currentTimeMillis();
      long currentDay = StatisticsTime.getCurrentDayId();

      // Nothing is written until 300000 ms (five minutes) after creation, unless a save has
      // already happened. After the first save, every call checks again.
      if (lastAppSizeSavedTimestamp > 0 || startupTime + 300000 < now) { // add app-size stat after 5 minutes or once it has been saved before
        // Uses the JVM's currently allocated heap in megabytes, kept only when it is higher than
        // today's stored value.
        long maxMemoryUsedMb = (int) (Runtime.getRuntime().totalMemory() / 1024 / 1024);
        long prevMemory = repository.getDailyField(currentDay, DailyFieldId.MAX_MEMORY_USED);
        boolean changedStats = false;
        if (maxMemoryUsedMb > prevMemory) {
          repository.setDailyField(currentDay, DailyFieldId.MAX_MEMORY_USED, maxMemoryUsedMb);
          changedStats = true;
          log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in maxMemoryUsedMb");
        }
        // The class count is saved only when no class was added since the previous updateAppInfo,
        // which lets loading settle first. The first pass therefore only sets
        // lastAppSizeSavedTimestamp, and the count is stored on a later call, and only if it is
        // larger than today's value.
        if (reloadableClassesTimestamp < lastAppSizeSavedTimestamp) {
          long prevReloadableClasses = repository.getDailyField(currentDay, DailyFieldId.RELOADABLE_CLASSES_COUNT);
          if (reloadableClasses > prevReloadableClasses) {
            repository.setDailyField(currentDay, DailyFieldId.RELOADABLE_CLASSES_COUNT, reloadableClasses);
            changedStats = true;
            log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in # of reloadableClasses");
          }
        }
        // Updated on every pass, whether or not anything changed, and it also keeps the
        // five-minute gate open from then on.
        lastAppSizeSavedTimestamp = now;
        if (changedStats) {
          flush();
        }
      }
    }
  }

  /**
   * Load time is in milliseconds. hasRebelXml keeps only the flag from the most recent load.
   */
  static final class ModuleInfo {
    long loadTime = 0;
    int loadCount = 0;
    int reloadCount = 0;
    boolean hasRebelXml = false;

    void addLoadtime(boolean hasRebelXml, long time) {
      loadTime += time;
      ++loadCount;
      this.hasRebelXml = hasRebelXml;
    }

    void addReload() {
      ++reloadCount;
    }

    int getAverageLoadTime() {
      if (loadCount == 0) return 0;
      // Integer division truncates, so 2500 ms over 2 loads gives 1250.
      return (int) loadTime / loadCount;
    }

    public String toString() {
      return hasRebelXml + " " + loadTime + " / " + loadCount + " * " + reloadCount;
    }
  }

  /**
   * Builds a new formatter on each call because SimpleDateFormat is not thread-safe. It uses the
   * Time time zone and US locale so dates format the same on every machine.
   */
  DateFormat getDateFormat() {
    final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    format.setTimeZone(Time.timeZone());
    return format;
  }
}
