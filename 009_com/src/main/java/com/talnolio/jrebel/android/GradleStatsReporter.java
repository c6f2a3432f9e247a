/*
 * Extends the load statistics with Gradle run data taken from a shared ExecutionState: install
 * timer values, per-type task timings, annotation processor tags and the current install event.
 * enrich mutates that state by clearing the timeline tasks, so timings are reported only once per
 * batch.
 */
package com.talnolio.jrebel.android;

import com.github.segmentio.models.Props;
import com.zt.jrebel.android.ide.spi.json.Timing;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleStatsReporter extends LoadStatsReporter {

  private static final Logger logger = LoggerFactory.getLogger(GradleStatsReporter.class);
  private final ExecutionState state;

  public GradleStatsReporter(ExecutionState state) {
    super(state.report);
    this.state = state;
  }

  @Override
  public final void enrich(Props p) {
    // The base class fills the load fields from state.report first.
    super.enrich(p);
    PropsUtil.put(p, "Found Libraries", state.retryCount);
    PropsUtil.put(p, "Time Connect", state.totalDuration);
    PropsUtil.put(p, "Archive Size Original", state.timer.archiveSizeOriginal);
    PropsUtil.put(p, "Archive Size Install", state.timer.archiveSizeInstall);
    PropsUtil.put(p, "Time Install Create", state.timer.timeInstallCreate);
    PropsUtil.put(p, "Time Install Install", state.timer.timeInstallInstall);
    PropsUtil.put(p, "Time Install Start", state.timer.timeInstallStart);
    PropsUtil.put(p, "Time Install Total", state.timer.timeInstallTotal);
    PropsUtil.put(p, "Found Native Libraries", state.timer.nativeLibraries);
    PropsUtil.put(p, "Found Whitelisted Native Libraries", state.timer.whitelistedNativeLibraries);
    // Sums the durations of tasks flagged for reporting, per task type. A task's duration is
    // finish minus start when both are known, otherwise timeMs. For example, two "compile" tasks
    // of 100 and 250 ms give "Time Gradle compile" = 350.
    if (state.timelineTasks != null) {
      Map<String, Long> timings = new HashMap<String, Long>();
      for (Timing t : state.timelineTasks) {
        if (!t.report) {
          continue;
        }
        Long curSum = timings.get(t.type);
        Long ins = t.timeMs;
        if (t.start != null && t.finish != null) {
          ins = t.finish - t.start;
        }
        timings.put(t.type, MathUtil.sum(curSum, ins));
      }
      for (Map.Entry<String, Long> entry : timings.entrySet()) {
        String type = entry.getKey();
        long time = entry.getValue();
        PropsUtil.put(p, "Time Gradle " + type, time);
      }
      // Cleared so a later enrich call does not report the same tasks again.
      state.timelineTasks = null;
    }
    if (state.tags != null) {
      // Tags are joined with a trailing separator, so ["a","b"] gives "a;b;" and an empty list
      // gives "".
      String str = "";
      for (String s : state.tags) {
        str += s + ";";
      }
      PropsUtil.put(p, "Annotation Processors", str);
    } else {
      PropsUtil.put(p, "Annotation Processors", "none");
    }
    final InstallTracker.InstallEvent lasts = state.counters.current;
    if (lasts != null) {
      PropsUtil.put(p, "Reason", lasts.reason);
      final long now = lasts.getStartedAt();
      // Total runs from the event's time to its getStartedAt value.
      final long total = now - lasts.time;
      PropsUtil.put(p, "Time Total", total);
      logger.debug("Total time caused by {}: {} ms", lasts.reason, total);
      // Startup events also report a startup total. When timed, they also report the time since
      // restart and the gap from crash to restart.
      if (lasts.reason == InstallTracker.StartReason.Startup) {
        PropsUtil.put(p, "Time Total Startup", total);
        if (lasts instanceof InstallTracker.TimedInstallEvent) {
          final InstallTracker.TimedInstallEvent e = (InstallTracker.TimedInstallEvent)lasts;
          PropsUtil.put(p, "Time Total Service Startup", now - e.restartTime);
          PropsUtil.put(p, "Time Startup Gap", e.restartTime - e.crashTime);
        }
      }
    }
  }
}
