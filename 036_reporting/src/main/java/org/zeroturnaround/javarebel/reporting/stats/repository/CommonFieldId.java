package org.zeroturnaround.javarebel.reporting.stats.repository;

/**
 * Fields of the statistics file that are not per day; index is the position in the file.
 */
public enum CommonFieldId {
  LAST_REDEPLOY_TIMESTAMP(0),
  FIRST_REDEPLOY_TIMESTAMP(1),
  RELOAD_COUNT_SINCEHEARTBEAT(2),
  TOTAL_RELOAD_COUNT(3),
  LAST_REMOTE_SYNC_TIMESTAMP(4),
  TOTAL_RESYNC_COUNT(5);

  public final int index;

  CommonFieldId(int index) {
    this.index = index;
  }
}
