/*
 * Records counts and elapsed times into an InstrumentationStats. Each figure goes to the app
 * fields when the target's mode is RELOADABLE and to the library fields for any other mode. The
 * class source, app id and build id are carried alongside the target.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Stopwatch;

import static com.talnolio.jrebel.android.NumberUtils.sum;
import static com.talnolio.jrebel.android.ReloadMode.RELOADABLE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

public final class StatsRecorder {
  final ArchivePaths target;
  public final ResourceContainer classSource;
  final String appId;
  final String buildId;

  public StatsRecorder(ArchivePaths target, ResourceContainer classSource, String appId, String buildId) {
    this.target = target;
    this.classSource = classSource;
    this.appId = appId;
    this.buildId = buildId;
  }

  public final ReloadMode getType() {
    return target.mode;
  }

  /**
   * Adds to the running class time rather than overwriting it, so repeated passes accumulate. For
   * example, 120 ms then 80 ms on a reloadable target give appClassesTime 200.
   */
  public final void recordTime(InstrumentationStats stats, Stopwatch stopwatch) {
    long milliseconds = stopwatch.elapsed(MILLISECONDS);
    if (getType() == RELOADABLE) {
      stats.appClassesTime = sum(stats.appClassesTime, milliseconds);
    } else {
      stats.libClassesTime = sum(stats.libClassesTime, milliseconds);
    }
  }

  public final void recordCount(InstrumentationStats stats, int count) {
    if (getType() == RELOADABLE) {
      stats.appClassCount = sum(stats.appClassCount, count);
    } else {
      stats.libClassCount = sum(stats.libClassCount, count);
    }
  }

  /**
   * The routing matches the other methods, but this one updates the dex count and dex time fields
   * rather than the class fields.
   */
  public final void recordCountAndTime(InstrumentationStats stats, int count, long timeSpent) {
    if (getType() == RELOADABLE) {
      stats.appDexCount = sum(stats.appDexCount, count);
      stats.appDexTime = sum(stats.appDexTime, timeSpent);
    } else {
      stats.libDexCount = sum(stats.libDexCount, count);
      stats.libDexTime = sum(stats.libDexTime, timeSpent);
    }
  }
}
