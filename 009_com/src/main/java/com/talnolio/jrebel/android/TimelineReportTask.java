/*
 * Listener that turns each service install (onStop) or reload (onStep) into a saved timeline
 * record. Each handler first passes a time cutoff to removeUntil on the shared timeline and adds a
 * worker entry for the event, then fills a TimelineInfo. writeTimeline then drains the timeline,
 * may render it as an HTML page in outputDir and open it, and may queue it for upload. An HTML
 * failure is only logged and does not stop the upload step.
 */
package com.talnolio.jrebel.android;

import com.google.common.base.Charsets;
import com.talnolio.jrebel.android.InstallTracker.InstallEvent;
import com.talnolio.jrebel.android.InstallTracker.StartReason;
import com.talnolio.jrebel.android.TimelineInfo.TimelineKind;
import com.talnolio.jrebel.android.runtime.json.timeline.Timeline;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes timelines to disk and hands them to the uploader.
 */
public class TimelineReportTask extends NoOpListener {

  private static final Logger logger = LoggerFactory.getLogger(TimelineReportTask.class);

  private final Timeline timeline;
  private final boolean showHtml;
  private final boolean anonymous;
  private final Path outputDir;
  private final ExecutionState context;
  private final TimelineUploader uploader;

  public TimelineReportTask(Timeline timeline,
                            boolean showHtml,
                            boolean anonymous,
                            Path outputDir,
                            ExecutionState context,
                            TimelineUploader uploader) {
    this.timeline = timeline;
    this.showHtml = showHtml;
    this.anonymous = anonymous;
    this.outputDir = outputDir;
    this.context = context;
    this.uploader = uploader;
  }

  @Override
  public final void onStop() {
    // The install tracker comes from the execution state; current is null when no install has been
    // recorded.
    InstallTracker tracker = context.counters;
    InstallEvent install = tracker.current;
    TimelineInfo info = new TimelineInfo();
    if (install != null) {
      long installTime = install.time;
      if (install.reason == StartReason.RestartAfterCrash) {
        // Move the start of the timeline back by one minute.
        installTime -= 60 * 1000;
      }
      // For example, a crash restart with time 100000 passes 40000 as the cutoff instead of
      // 100000.
      timeline.removeUntil(installTime);
      // The task ends at getStartedAt, which records the clock on its first call and returns that
      // same value on later calls.
      timeline.addWorker("Service Install").addTask(install.reason.toString(), install.time).finish(install.getStartedAt());
      info.kind = TimelineKind.INSTALL;
      info.installReason = install.reason;
      info.installType = context.report.stage;
    } else {
      info.kind = TimelineKind.UNKNOWN;
    }
    writeTimeline(info);
  }

  @Override
  public final void onStep(ReloadReport n) {
    // The cutoff is 10 seconds before the reload started.
    timeline.removeUntil(n.startedAt - 10 * 1000);
    timeline.addWorker("Service Reload").addTask("Reload", n.startedAt).finish();

    TimelineInfo info = new TimelineInfo();
    info.kind = TimelineKind.RELOAD;
    info.classesChanged = n.hasChanges();
    // The value is true whenever dexChanges exceeds addedClasses; for example, 5 and 2 give 3,
    // which is greater than 0.
    info.onlyRclassesChanged = n.dexChanges - n.addedClasses > 0;
    info.androidResourcesChanged = n.changedAndroidResources > 0;
    info.classPathResourcesChanged = n.changedClassPathResources > 0;

    writeTimeline(info);
  }

  private void writeTimeline(TimelineInfo info) {
    // Draining hands this event's data to t; all later steps work on t, not on the shared
    // timeline.
    Timeline t = timeline.drain();
    logger.debug("Timeline type: {}", info.describe());
    Long total = t.getTotal();
    // A null total is treated as an empty timeline, and nothing is shown or uploaded for it.
    if (total == null) {
      logger.debug("Timeline is empty.");
      return;
    }

    logger.debug("Total time: {}", total);
    Timeline output;
    if (anonymous) {
      output = t.toAnonymous();
    } else {
      output = t;
    }
    try {
      String json = JsonCodec.toJson(output);
      logger.debug("Timeline data:\n{}", json);
      if (showHtml) {

        // An install page is labelled by its start reason, and any other page by its kind name.
        String label = info.kind == TimelineKind.INSTALL ? info.installReason.toString() : info.kind.toString();

        try (InputStream timelineTpl = getClass().getResourceAsStream("/timeline.html")) {
          Files.createDirectories(outputDir);
          // createTempFile gives each page a unique name that starts with the label and a dash, so
          // earlier pages are never overwritten.
          Path report = Files.createTempFile(outputDir, label + "-", ".html");
          String tpl = IOUtils.toString(timelineTpl, Charsets.UTF_8);
          // The template's "$JSON" placeholder is replaced by the timeline data.
          tpl = StringUtils.replace(tpl, "$JSON", json);
          FileUtils.write(report.toFile(), tpl, Charsets.UTF_8);
          if (anonymous) {
            label = "anonymous " + label;
          }
          logger.info("Wrote {} timeline into {}", label, report);

          if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().browse(report.toUri());
          }
        } catch (Exception e) {
          logger.error("Could not show timeline", e);
        }
      }
      if (uploader != null) {
        // A limited uploader only uploads while fewer than two timelines of this type were sent.
        Integer count = uploader.counts.counts.get(info.describe());
        if (!uploader.limited || count == null || count < 2) {
          if (!anonymous) {
            // The upload always carries the anonymous form; json is re-encoded only when the local
            // output was not already anonymous.
            json = JsonCodec.toJson(output.toAnonymous());
          }
          uploader.sendTimeline(info, json);
        }
      }
    } catch (RuntimeException e) {
      // A failure while encoding or sending is logged at debug level and is not passed to the
      // listener's caller.
      logger.debug("Could not write JSON", e);
    }
  }


}
