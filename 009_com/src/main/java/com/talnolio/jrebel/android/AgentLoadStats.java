/*
 * Holds the timings and counts for one agent load, tagged with the current Stage, and logs them
 * once. Callers fill the public fields directly. logLoadSummary first passes the call to any
 * attached InstrumentationStats and then writes its own debug lines. reset returns most fields to
 * null so the object can track a new load.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;
import com.talnolio.jrebel.android.runtime.json.LoadResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentLoadStats {
  private static final Logger logger = LoggerFactory.getLogger(AgentLoadStats.class);

  public enum Stage {
    Full,
    Incremental,
    Upload,
    Wait,
    None
  }

  public Stage stage = Stage.None;
  public Long startTime;
  public InstrumentationStats instrumentStats;
  public Long agentStartTime;
  public LoadResult loadResult = new LoadResult();
  public Long metadataTime;
  public Long resultTime;
  public Stopwatch stopwatch;
  public Long endTime;
  public Long uploadTime;
  public Integer classCount;
  public Integer dexCount;
  public Long totalTime;
  public Integer uploadedClasses;
  public Integer uploadedDex;
  private boolean summaryLogged;

  /**
   * The instrumentation summary is handed on at every call, because InstrumentationStats has its
   * own once-only flag. The load lines below are guarded by summaryLogged.
   */
  public final void logLoadSummary() {
    if (instrumentStats != null)
      instrumentStats.logSummary();

    if (!summaryLogged) {
      summaryLogged = true;
      // loadResult starts non-null, but reset sets it to null, so this check keeps a summary
      // logged after reset from throwing.
      if (loadResult != null)
        logger.debug("Loaded application by Agent - trimmed: {}, optimized: {}, other: {}, total: {}.",
            loadResult.trimTime, loadResult.optimizeTime, loadResult.otherTime, loadResult.getTotal());

      if (metadataTime != null)
        logger.debug("Stored metadata in {} ms", metadataTime);
    }
  }

  public final void reset() {
    stage = Stage.None;
    startTime = null;
    instrumentStats = null;
    agentStartTime = null;
    loadResult = null;
    resultTime = null;
    stopwatch = null;
    endTime = null;
    classCount = null;
    dexCount = null;
    totalTime = null;
    uploadTime = null;
  }
}
