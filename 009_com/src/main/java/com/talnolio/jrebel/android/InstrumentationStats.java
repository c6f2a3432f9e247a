/*
 * Accumulates instrumentation timings and counts, split between app and library work, and logs
 * them once as a single debug line. Boxed fields can be null until something sets them, while
 * primitive ones start at zero.
 */
package com.talnolio.jrebel.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talnolio.jrebel.android.NumberUtils.sum;

public class InstrumentationStats {
  private static final Logger logger = LoggerFactory.getLogger(InstrumentationStats.class);
  public long setupTime;
  public long classesTime;
  public Long appClassesTime;
  public Long libClassesTime;
  public long metadataTime;
  public Long metadataSize;
  public long appDexTime;
  public long libDexTime;
  public Long packagingTime;
  public long totalTime;
  public Integer appClassCount;
  public Integer libClassCount;
  public Integer appDexCount;
  public Integer libDexCount;
  private boolean summaryLogged;

  /**
   * Compares the sum of the app and library class counts with zero.
   */
  public final boolean hasInstrumentedClasses() {
    return sum(appClassCount, libClassCount) > 0;
  }

  public final void logSummary() {
    // The flag makes repeat calls print nothing, including the call AgentLoadStats.logSummary
    // makes on every logLoadSummary.
    if (!summaryLogged) {
      summaryLogged = true;
      // Class and dex totals are computed at log time rather than stored. For example, 3 app and 2
      // lib classes log as 3 + 2 = 5.
      logger.debug("Instrumented application ({} + {} = {} classes, {} + {} = {} dex files) " +
              "- classes: {} ms (app: {} ms lib: {} ms), metadata: {} ms, dex app: {} ms, dex lib: {} ms, packaging: {} ms, total: {} ms.",
          appClassCount, libClassCount, sum(appClassCount, libClassCount), appDexCount, libDexCount, sum(appDexCount, libDexCount),
          classesTime, appClassesTime, libClassesTime, metadataTime, appDexTime, libDexTime, packagingTime, totalTime);
    }
  }
}
