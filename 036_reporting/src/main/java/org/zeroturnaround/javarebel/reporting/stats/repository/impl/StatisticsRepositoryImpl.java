/*
 * Keeps counters and per-day records for one statistics file in two in-memory layers: the snapshot
 * last read from or written to disk, and a layer of pending changes that every read checks first.
 * The constructor loads the file under a shared lock, or starts empty, and then copies the common
 * fields into the pending layer. Day records are copied into the pending layer on their first
 * write. commit takes an exclusive lock and rereads the file. It merges the pending layer into
 * what it found, using the snapshot as the common base, writes the result back and starts a fresh
 * pending layer.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.MalformedStatsFileException;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

/**
 * Operations with this repository are thread-safe.
 * Changes made through set* method are only kept in memory until "commit()" method is called.
 */
public class StatisticsRepositoryImpl implements StatisticsRepository {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  /**
   * Only the shared lock taken while loading waits this long; commit passes 0, so it gives up once
   * the first retry after a 50 ms sleep still finds the lock held.
   */
  private static final long LOCK_TIMEOUT_MS = 1000;

  //stats from the file
  private StatsHolder stats;
  private File file;

  //changed data that is not persisted to the file yet
  private StatsHolder changedStats;


  /**
   * Milliseconds spent in parse, recorded in its finally block so failed loads are timed too;
   * stays 0 when the file did not exist.
   */
  private long loadTime;
  /**
   * Compared by hasUnLoadedChanges; refreshed after each successful commit so the process's own
   * writes are not reported.
   */
  private long fileModifiedTime;

  /**
   * A missing file is not created here; the first commit creates it, because RandomAccessFile in
   * "rw" mode creates absent files.
   */
  public StatisticsRepositoryImpl(File file) {
    this.file = file;
    if (file.exists()) {
      this.stats = parse(file);
      fileModifiedTime = file.lastModified();
    } else {
      this.stats = initEmptyStats();
      fileModifiedTime = Time.currentTimeMillis();
    }
    this.changedStats = initEmptyStats();

    // Common getters read only the pending layer, so it must start as a full copy of the loaded
    // values; day records are copied lazily instead.
    System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);

  }

  private StatsHolder initEmptyStats() {
    StatsHolder holder = new StatsHolder();
    // CommonFieldId indexes address these six slots.
    holder.commonData = new long[6];
    holder.stringTable = new String[0];
    holder.propertiesTable = new int[0][];
    holder.dayTable = new HashMap<Integer, DayHolder>();
    return holder;
  }

  /**
   * Malformed content or a lock held past the timeout both fall back to empty statistics; any
   * other I/O error is rethrown unchecked, which aborts the constructor.
   */
  private StatsHolder parse(File file) {
    long startNanos = System.nanoTime();
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      // Shared lock over the whole file; closing the file in finally releases it.
      blockingLock(channel, true, LOCK_TIMEOUT_MS);

      return new StatsReader().read(channel);
    } catch (MalformedStatsFileException e) {
      log.error("Failed to parse file {}. Initializing empty statistics.", file, e);
      return initEmptyStats();
    } catch (StatsFileLockedException e) {
      log.error("Failed to parse file {}. File locked by another process", file);
      return initEmptyStats();
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      close(raf);
      // Nanoseconds to whole milliseconds, truncated: 2,700,000 ns gives 2 ms.
      loadTime = (System.nanoTime() - startNanos) / 1000000;
      log.info("Statistics initialized in {} ms", loadTime);
    }
  }

  /**
   * Polls tryLock every 50 ms because tryLock returns null rather than waiting while another
   * program holds an overlapping lock; isRead selects a shared lock.
   */
  private void blockingLock(FileChannel channel, boolean isRead, long timeout) throws IOException {
    long start = Time.currentTimeMillis();
    while (channel.tryLock(0, Long.MAX_VALUE, isRead) == null) {
      if (Time.currentTimeMillis() - start > timeout) {
        throw new StatsFileLockedException("Unable to lock file");
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        log.info("Waiting on lock for stats file interrupted");
        // Restores the interrupt flag and keeps polling, so the wait still ends only on success or
        // timeout.
        Thread.currentThread().interrupt();
      }

    }

  }

  public synchronized long getCommonField(CommonFieldId fieldId) {
    return changedStats.commonData[fieldId.index];
  }

  public synchronized void setCommonField(CommonFieldId fieldId, long value) {
    changedStats.commonData[fieldId.index] = value;
  }

  public synchronized void incrementCommonField(CommonFieldId fieldId, long value) {
    setCommonField(fieldId, (getCommonField(fieldId) + value));
  }

  public synchronized long getDailyField(long daysSinceEpoch, DailyFieldId fieldId) {
    // -1 marks a day present in neither layer.
    return getDailyField(daysSinceEpoch, fieldId, -1);
  }

  public synchronized long getDailyField(long daysSinceEpoch, DailyFieldId fieldId, long defaultValue) {
    DayHolder dayHolder = getDayHolderForRead(daysSinceEpoch);
    if (dayHolder == null) {
      return defaultValue;
    }

    return dayHolder.fieldData[fieldId.index];
  }

  public synchronized void setDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.fieldData[fieldId.index] = value;
  }

  /**
   * A missing day counts from 0, so incrementing an absent day by 3 stores 3.
   */
  public synchronized void incrementDailyField(long daysSinceEpoch, DailyFieldId fieldId, long value) {
    setDailyField(daysSinceEpoch, fieldId, (getDailyField(daysSinceEpoch, fieldId, 0) + value));
  }

  /**
   * Goes through the write path, so even a read creates a pending day; the map returned is live
   * and edits to it are committed.
   */
  public synchronized Map<String, String> getDailyProperties(long daysSinceEpoch) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    dayHolder.initProperties(stats);
    return dayHolder.properties;
  }

  public synchronized void setDailyProperties(long daysSinceEpoch, Map<String, String> properties) {
    DayHolder dayHolder = getDayHolderForWrite(daysSinceEpoch);
    // Replaces the whole map; keys missing from it are not removed from the file's copy during
    // merge, because merge only adds keys.
    dayHolder.properties = properties;
  }

  public synchronized boolean isDailyInfoExists(long dayId) {
    return getDayHolderForRead(dayId) != null;
  }

  private DayHolder getDayHolderForRead(long daysSinceEpoch) {
    // Day ids are narrowed from long to int; both layers are keyed by that int.
    DayHolder res = changedStats.dayTable.get((int) daysSinceEpoch);
    if (res == null) {
      res = stats.dayTable.get((int) daysSinceEpoch);
    }
    return res;
  }

  /**
   * Copy-on-write: the first write to a day copies its field values from the snapshot. The
   * properties map is assigned by reference, so edits to it also reach the snapshot's day.
   */
  private DayHolder getDayHolderForWrite(long daysSinceEpoch) {
    DayHolder dayHolder = changedStats.dayTable.get((int) daysSinceEpoch);
    if (dayHolder == null) {
      dayHolder = new DayHolder((int) daysSinceEpoch);
      DayHolder original = stats.dayTable.get((int) daysSinceEpoch);

      if (original != null) {
        System.arraycopy(original.fieldData, 0, dayHolder.fieldData, 0, dayHolder.fieldData.length);
        original.initProperties(stats);
        dayHolder.properties = original.properties;
      }
      changedStats.dayTable.put(dayHolder.id, dayHolder);
    }
    return dayHolder;
  }

  public synchronized boolean commit() {

    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "rw");
      FileChannel channel = raf.getChannel();
      // Exclusive lock for the reread, merge and rewrite, so another process cannot write between
      // them.
      blockingLock(channel, false, 0);

      try {
        StatsHolder newStats = new StatsReader().read(channel);

        // merge writes its result into newStats, which then becomes the snapshot and the base for
        // the next commit.
        merge(stats, changedStats, newStats);
        stats = newStats;
      } catch (MalformedStatsFileException e) {
        // When the file cannot be parsed, pending days overwrite the snapshot's days and pending
        // common values replace the snapshot's, and the file is then rewritten from that.
        for (DayHolder holder : changedStats.dayTable.values()) {
          stats.dayTable.put(holder.id, holder);
        }
        stats.commonData = changedStats.commonData;
      }

      // Reseeds the pending layer exactly as the constructor does. If a failure happens before
      // this line, pending changes survive for a later commit.
      changedStats = initEmptyStats();
      System.arraycopy(stats.commonData, 0, changedStats.commonData, 0, changedStats.commonData.length);

      // Reading advanced the position; writing restarts at the beginning.
      channel.position(0);
      new StatsWriter().write(channel, stats);

      // Removes trailing bytes left over when the new content is shorter than the old.
      channel.truncate(channel.position());
      // Flushes content to storage without forcing metadata.
      channel.force(false);
      fileModifiedTime = file.lastModified();
      return true;
    } catch (StatsFileLockedException e) {
      log.warn("Failed to commit statistics, file locked by another process");
      return false;
    } catch (Exception e) {
      log.error("failed to persist statistics", e);
      return false;
    } finally {
      close(raf);
    }
  }

  public long getLoadTimeInMillis() {
    return loadTime;
  }

  /**
   * Reports that the file changed after the last load or commit; nothing here reloads it.
   */
  public synchronized boolean hasUnLoadedChanges() {
    return file.lastModified() > fileModifiedTime;
  }


  private void close(RandomAccessFile raf) {
    try {
      if (raf != null) {
        raf.close();
      }
    } catch (IOException e) {
      log.error("Failed to close " + raf, e);
    }
  }

  /**
   * Three-way merge into other: base is the snapshot the pending layer started from, local holds
   * the pending values and other holds what is now on disk. Common fields with no rule here keep
   * other's value.
   */
  private void merge(StatsHolder base, StatsHolder local, StatsHolder other) {
    mergeMaximum(base.commonData, local.commonData, other.commonData, CommonFieldId.LAST_REDEPLOY_TIMESTAMP.index);
    mergeMaximum(base.commonData, local.commonData, other.commonData, CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP.index);
    mergeMinimum(base.commonData, local.commonData, other.commonData, CommonFieldId.FIRST_REDEPLOY_TIMESTAMP.index);
    mergeMaximum(base.commonData, local.commonData, other.commonData, CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT.index);
    mergeCounter(base.commonData, local.commonData, other.commonData, CommonFieldId.TOTAL_RELOAD_COUNT.index);
    mergeCounter(base.commonData, local.commonData, other.commonData, CommonFieldId.TOTAL_RESYNC_COUNT.index);

    for (DayHolder localDay : local.dayTable.values()) {
      DayHolder otherDay = other.dayTable.get(localDay.id);
      // A day only this process touched is taken whole.
      if (otherDay == null) {
        other.dayTable.put(localDay.id, localDay);
        continue;
      }

      DayHolder baseDay = base.dayTable.get(localDay.id);
      long[] localFieldData = localDay.fieldData;
      long[] otherFieldData = otherDay.fieldData;

      long[] baseFieldData;
      if (baseDay != null) {
        baseFieldData = baseDay.fieldData;
      } else {
        // With no base day, the whole local value counts as this process's delta.
        baseFieldData = new long[localFieldData.length];
      }

      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.STARTUP_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.RELOAD_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.REMOTE_SYNC_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TRACKED_RELOAD_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.DEPLOY_COUNT.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TOTAL_DEPLOY_TIME.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.RELOADABLE_CLASSES_COUNT.index);
      mergeMaximum(baseFieldData, localFieldData, otherFieldData, DailyFieldId.MAX_HEAP_SIZE.index);
      mergeMaximum(baseFieldData, localFieldData, otherFieldData, DailyFieldId.MAX_MEMORY_USED.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TOTAL_STARTUP_TIME.index);
      mergeCounter(baseFieldData, localFieldData, otherFieldData, DailyFieldId.TRACKED_STARTUP_COUNT.index);


      // Properties merge by key with local values winning; keys present only in other stay.
      otherDay.initProperties(other);
      localDay.initProperties(local);

      for (Map.Entry<String, String> e : localDay.properties.entrySet()) {
        otherDay.properties.put(e.getKey(), e.getValue());
      }
    }
  }

  /**
   * Adds only this process's delta: base 10, local 15, other 12 gives 17.
   */
  private void mergeCounter(long[] base, long[] local, long[] other, int offset) {
    other[offset] += (local[offset] - base[offset]);
  }

  private void mergeMaximum(long[] base, long[] local, long[] other, int offset) {
    // Base is ignored; the larger of the two current values wins.
    other[offset] = Math.max(other[offset], local[offset]);
  }

  private void mergeMinimum(long[] base, long[] local, long[] other, int offset) {
    long localValue = local[offset];
    long otherValue = other[offset];
    // Zero means unset: a zero local value leaves other alone, a zero other takes local, otherwise
    // the smaller wins, so other 500 and local 300 give 300.
    if (localValue == 0) {
      return;
    }

    if (otherValue == 0) {
      other[offset] = localValue;
    } else {
      other[offset] = Math.min(otherValue, localValue);
    }
  }

  /**
   * Lists only days in the snapshot, sorted by id, showing pending values where present. Calling
   * getDailyProperties adds a pending entry for each listed day.
   */
  public synchronized String toHumanReadableString() {
    StringBuilder sb = new StringBuilder();
    sb.append(file.getAbsolutePath())
        .append(" (size: ")
        .append(file.length())
        .append(" bytes) : {\n");
    for (CommonFieldId commonFieldId : CommonFieldId.values()) {
      sb.append("  ")
          .append(commonFieldId.toString())
          .append(" : ")
          .append(getCommonField(commonFieldId))
          .append(",\n");
    }
    sb.append("  DAYS: [\n");

    List<Integer> dayIds = new ArrayList<Integer>(stats.dayTable.keySet());
    Collections.sort(dayIds);
    for (Integer id : dayIds) {
      sb.append("    {\n").append("      ID : ").append(id).append(",\n");
      for (DailyFieldId dayFieldId : DailyFieldId.values()) {
        sb.append("      ")
            .append(dayFieldId.toString())
            .append(" : ")
            .append(getDailyField(id, dayFieldId, 0))
            .append(",\n");
      }

      sb.append("      PROPERTIES : {\n");
      for (Map.Entry<String, String> property : getDailyProperties(id).entrySet()) {
        sb.append("        ")
            .append(property.getKey())
            .append(" : ")
            .append(property.getValue())
            .append(",\n");
      }
      sb.append("      }\n");

      sb.append("    },\n");
    }
    sb.append("  }\n");
    sb.append("}");
    return sb.toString();
  }

  @Override
  public String toString() {
    return toHumanReadableString();
  }
}
