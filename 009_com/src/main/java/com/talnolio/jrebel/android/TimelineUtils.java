/*
 * Reads the build's timings file with Gson and turns its entries into timeline tasks and summary
 * numbers. readTimings returns null when the file is absent, unreadable or fails to read, and the
 * callers here treat null as no timing data. applyTimings records the startup span.
 * ServiceReloader uses addTimingTasks, totalDuration and earliestStart to fill in a reload report.
 */
package com.talnolio.jrebel.android;

import com.google.gson.Gson;
import com.talnolio.jrebel.android.runtime.json.timeline.Task;
import com.talnolio.jrebel.android.runtime.json.timeline.Worker;
import com.zt.jrebel.android.ide.spi.json.Timing;
import com.zt.jrebel.android.ide.spi.json.Timings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimelineUtils {

    private static final Logger logger = LoggerFactory.getLogger(TimelineUtils.class);

    public static void applyTimings(Path timingsPath, ExecutionState state, Worker timeline) {
        Timings timings = readTimings(timingsPath);
        List<Timing> timingList = timings == null ? null : timings.getTimings();
        if (timingList == null) {
            return;
        }
        // The whole list is stored, even though addTimingTasks skips invalid entries when drawing
        // tasks.
        state.timelineTasks = timingList;

        addTimingTasks(timingList, timeline);

        // span from the earliest start to the latest finish
        Long minStart = null;
        Long maxDone = null;
        // The span covers every entry that has a start or finish, including the Total entry that
        // addTimingTasks skips. No event is recorded unless both ends were found.
        for (Timing t : timingList) {
            if (t.start != null) {
                if (minStart == null || t.start < minStart) {
                    minStart = t.start;
                }
            }
            if (t.finish != null) {
                if (maxDone == null || t.finish > maxDone) {
                    maxDone = t.finish;
                }
            }
        }
        if (minStart != null && maxDone != null) {
            state.counters.start(new InstallTracker.TimedInstallEvent(InstallTracker.StartReason.Startup, minStart, maxDone, ClassNameMapper.startTime));
        }
    }

    public static Timings readTimings(Path timingsPath) {
        // if the timings file doesn't exist, we abort metric update
        File timingsFile = timingsPath.toFile();
        // A missing file and an IOException while reading both give null, so callers cannot tell
        // the two cases apart.
        if (!timingsFile.exists() || !timingsFile.canRead()) {
            logger.debug("Timings.json file does not exist!");
            return null;
        }
        try {
            Gson json = new Gson();
            return json.fromJson(FileUtils.readFileToString(timingsFile), Timings.class);
        } catch (IOException e) {
            logger.debug("Unable to read {}", timingsPath, e);
            return null;
        }
    }

    public static void addTimingTasks(List<Timing> timingList, Worker timeline) {
        Map<String, String> projects = new HashMap<>();
        for (Timing task : timingList) {
            // Entries are left out if they lack either time, if finish is not after start (e.g.
            // start 100, finish 100), or if their type is Total.
            if (task.start == null || task.finish == null ||
                task.finish <= task.start || "Total".equals(task.type)) {
                continue;
            }
            String project = null;
            // Project names are replaced by aliases numbered in first-seen order, so projects app,
            // lib, app become :project1, :project2, :project1. Entries without a project are
            // labelled by type alone.
            if (task.project != null) {
                project = projects.get(task.project);
                if (project == null) {
                    project = ":project" + (projects.size() + 1);
                    projects.put(task.project, project);
                }
            }
            Task added = timeline.addTask(task.getDescription(), task.start);
            added.setAnonymousLabel(project == null ? task.type : project + " " + task.type);
            added.finish(task.finish);
        }
    }

    /**
     * Returns null when no entry has a start time.
     */
    public static Long earliestStart(List<Timing> timings) {
        Long firstStartMs = null;
        for (Timing t : timings) {
            if (t.start != null && (firstStartMs == null || t.start < firstStartMs)) {
                firstStartMs = t.start;
            }
        }
        return firstStartMs;
    }

    /**
     * Only the first Total entry counts: start 100 and finish 350 give 250. If either time is
     * missing, its timeMs is returned as is and may be null. Without a Total entry the result is
     * null.
     */
    public static Long totalDuration(List<Timing> timings) {
        for (Timing t : timings) {
            if ("Total".equals(t.type)) {
                if (t.start != null && t.finish != null) {
                    return t.finish - t.start;
                }
                return t.timeMs;
            }
        }
        return null;
    }

}
