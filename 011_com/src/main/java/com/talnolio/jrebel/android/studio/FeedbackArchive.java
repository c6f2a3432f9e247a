/*
 * Collects the pieces of a feedback report as named zip entries, packs them into a temporary zip
 * and uploads it. A caller picks one build method, which adds report.txt and a comments entry plus
 * either all logs, only the listed log names, or no logs with sending failures appended to the
 * comments; then calls createZipFile, then send. Once the zip exists no build method may run, and
 * send refuses to run before it exists.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.zt.jrebel.android.metrics.IdeMetrics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ByteSource;
import org.zeroturnaround.zip.FileSource;
import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.ZipUtil;

class FeedbackArchive {
  private static final Logger logger = LoggerFactory.getLogger(FeedbackArchive.class);
  private static final Charset charset = StandardCharsets.UTF_8;
  /**
   * Matched against the bare file name, so a listed name passes the filter from any directory.
   */
  private static final Set<String> LOG_FILE_NAMES = new HashSet<String>(Arrays.asList(
      "jr-android-agent.log",
      "jr-android-logcat.log",
      "jr-android-service.log",
      "jr-android-ide.log",
      "jr-android-gradle-output.log",
      "jr-android-gradle-plugin.log",
      "jr-android-gc.log"
  ));

  /**
   * Entries in insertion order; the zip is packed from this list, and uniqueEntryName keeps their
   * paths distinct.
   */
  private final List<ZipEntrySource> entries;
  private final FeedbackReport report;
  /**
   * Null until createZipFile runs; it serves as the created flag for ensureNotCreated and send.
   */
  private File zipFile;

  private boolean hasEntry(String name) {
    // Linear scan, so adding n entries costs O(n²) path comparisons in total.
    for (ZipEntrySource entry : entries) {
      if (entry.getPath().equals(name)) {
        return true;
      }
    }
    return false;
  }

  private String uniqueEntryName(String name) {
    if (hasEntry(name)) {
      // The UUID is appended without a separator, e.g. a second "logs/app.log" becomes
      // "logs/app.log" followed by the 36 UUID characters, so both files are kept.
      String suffix = UUID.randomUUID().toString();
      logger.warn("Archive already contains an entry at: {}, appending random suffix: {}", name, suffix);
      return name + suffix;
    }
    return name;
  }

  FeedbackArchive(FeedbackReport report) {
    this.report = report;
    this.entries = new ArrayList<ZipEntrySource>();
  }


  private void addReportEntry() {
    logger.info("Adding {} to archive.", "report.txt");
    entries.add(new ByteSource(
        uniqueEntryName("report.txt"),
        report.toText().getBytes(charset)
    ));
  }

  private void addCommentsEntry() {
    String fileContent = report.getMetadata().getComment();
    if (report.getMetadata().getStacktrace() != null) {
      logger.info("Feedback report has a stacktrace.");
      fileContent = fileContent + "\n\nStacktrace:\n" + report.getMetadata().getStacktrace();
    }
    logger.info("Adding {} to archive.", "comments");
    entries.add(new ByteSource(
        uniqueEntryName("comments"),
        fileContent.getBytes(charset)
    ));
  }

  private void addCommentsWithFailures(Exception[] exceptions) {
    String fileContent = report.getMetadata().getComment();
    if (report.getMetadata().getStacktrace() != null) {
      logger.info("Feedback report has a stacktrace.");
      fileContent = fileContent + "\n\nStacktrace:\n" + report.getMetadata().getStacktrace();
    }

    // Null arrays and null elements are skipped; the failure heading is added only when at least
    // one stacktrace was collected, e.g. {null, e} yields one trace.
    if (exceptions != null) {
      StringBuilder stringBuilder = new StringBuilder();
      for(Exception exc: exceptions) {
        if (exc != null) {
          logger.info("Adding feedback failure stacktrace to the report archive.");
          stringBuilder.append(ExceptionUtils.getStackTrace(exc)).append("\n\n");
        }
      }
      if (stringBuilder.length() > 0) {
        logger.info("Including all feedback sending failures to the file: {}.", "comments");
        fileContent = fileContent + "\n\nSending feedback with logs failed! Stacktraces:\n" + stringBuilder;
      }
    }

    logger.info("Adding {} to archive.", "comments");
    entries.add(new ByteSource(
        uniqueEntryName("comments"),
        fileContent.getBytes(charset)
    ));
  }

  private void addAllLogs() {
    for (File file : report.getLogs()) {
      entries.add(new FileSource(
          uniqueEntryName("logs/" + file.getName()),
          file
      ));
    }
  }

  private void addAgentLogs() {
    for (File file : report.getLogs()) {
      if (!LOG_FILE_NAMES.contains(file.getName())) {
        continue;
      }
      entries.add(new FileSource(
          uniqueEntryName("logs/" + file.getName()),
          file
      ));
    }
  }

  void buildFullArchive() {
    // Calling a build method twice before createZipFile is allowed and adds a second report.txt
    // under a suffixed name; after the zip exists it throws.
    ensureNotCreated();

    addReportEntry();
    addCommentsEntry();
    addAllLogs();
  }

  void buildFilteredArchive() {
    ensureNotCreated();

    addReportEntry();
    addCommentsEntry();
    addAgentLogs();
  }

  void buildFailureArchive(Exception[] exceptions) {
    ensureNotCreated();

    addReportEntry();
    // No logs are added in this variant; the comments entry carries the failure stacktraces
    // instead.
    addCommentsWithFailures(exceptions);
    // we will use the exception stacktrace as a comment
  }

  private void ensureNotCreated() {
    if (zipFile != null) {
      throw new IllegalStateException("Zip already created!");
    }
  }

  File createZipFile() throws IOException {
    logger.info("Generating feedback archive with {} files.", entries.size());
    // Each call creates a new temporary file and repoints zipFile; the file is not deleted here.
    zipFile = File.createTempFile("jr-android-feedback", ".zip");
    ZipUtil.pack(entries.toArray(new ZipEntrySource[entries.size()]), zipFile);
    logger.info("Created feedback archive at {} (size {})", zipFile, FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(zipFile)));
    return zipFile;
  }

  public void send() throws IOException {
    if (zipFile == null) {
      throw new IllegalStateException("Zip not created!");
    }
    logger.info("Sending feedback.");
    // The upload endpoint comes from a system property when set, else a built-in default; the
    // report metadata travels alongside the zip path.
    FeedbackApi.create(System.getProperty("jrebel.android.feedback.url", "https://api.feedback.example")).upload(report.getMetadata(), zipFile.toPath());
    logger.info("Sending feedback finished.");
    IdeMetrics ideMetrics = JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
    // The sent event is tracked only when a metrics instance exists, labelled with the reason's
    // description; an upload that throws skips tracking.
    if (ideMetrics != null) {
      ideMetrics.trackFeedbackSent(report.getMetadata().getReason().getDescription());
    }
  }
}
