package org.zeroturnaround.javarebel.reporting.stats.repository;

/**
 * Per-day fields of the statistics file; index is the position in a day's record.
 */
public enum DailyFieldId {
  STARTUP_COUNT(0),
  RELOAD_COUNT(1),
  TRACKED_RELOAD_COUNT(2),
  DEPLOY_COUNT(3),
  TOTAL_DEPLOY_TIME(4),
  RELOADABLE_CLASSES_COUNT(5),
  MAX_HEAP_SIZE(6),
  MAX_MEMORY_USED(7),
  TOTAL_STARTUP_TIME(8),
  TRACKED_STARTUP_COUNT(9),
  REMOTE_SYNC_COUNT(10);

  public final int index;

  DailyFieldId(int index) {
    this.index = index;
  }
}
