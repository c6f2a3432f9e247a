package com.talnolio.jrebel.android.studio.feedback;

import com.talnolio.jrebel.android.studio.ArchiveEntry;
import com.talnolio.jrebel.android.studio.ArchiveWriter;
import com.talnolio.jrebel.android.studio.ByteArchiveEntry;
import com.talnolio.jrebel.android.studio.FeedbackReport;
import com.talnolio.jrebel.android.studio.FileArchiveEntry;
import com.talnolio.jrebel.android.studio.LoggerFactory;
import com.talnolio.jrebel.android.studio.RetrofitHttpClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * Builds the feedback zip from report, logs and ensures that files are not duplicated.
 * Remark: not thread safe.
 */
public class FeedbackEntrySourcesBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(FeedbackEntrySourcesBuilder.class);

  private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  /**
   * Only log files whose bare name exactly matches one of these are added by
   * buildWithFilteredLogs; the match is case-sensitive and ignores the directory.
   */
  private static final Set<String> LOG_FILE_NAMES = new HashSet<String>(Arrays.asList(
      "jr-android-agent.log",
      "jr-android-logcat.log",
      "jr-android-service.log",
      "jr-android-ide.log",
      "jr-android-gradle.log",
      "jr-android-gc.log"
  ));


  /**
   * Linear scan over all entries added so far, so adding n entries costs about n*n/2 name
   * comparisons.
   */
  private boolean containsEntry(String entryName) {
    for (ArchiveEntry entry : this.entries) {
      if (entry.getName().equals(entryName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * On a clash a random UUID is appended after the whole name, extension included, so "comments"
   * becomes "comments" plus 36 UUID characters. The first entry with a name keeps it unchanged.
   */
  private String uniqueEntryName(String entryName) {
    if (containsEntry(entryName)) {
      String suffix = UUID.randomUUID().toString();
      LOG.e("Archive already contains an entry at: {}, appending random suffix: {}", entryName, suffix);
      return entryName + suffix;
    }
    return entryName;
  }


  /**
   * JRebel Android feedback report.
   */
  private final FeedbackReport report;

  /**
   * List of files and contents to include in archive.
   */
  private final List<ArchiveEntry> entries;

  /**
   * Generated archive file to write bytes to.
   * Is null if {@link #createArchive()} not called.
   */
  private File archiveFile;

  /**
   * Creates new builder with a single feedback report (also includes logs).
   */
  public FeedbackEntrySourcesBuilder(FeedbackReport report) {
    this.report = report;
    this.entries = new ArrayList<ArchiveEntry>();
  }

  /**
   * Adds text version of the report.
   * Current dir root of the zip.
   */
  private void addReportEntry() {
    final String fileName = "report.txt";
    LOG.d("Adding {} to archive.", fileName);
    // Encoded as UTF-8 whatever the platform default charset is.
    entries.add(new ByteArchiveEntry(uniqueEntryName(fileName), report.buildText().getBytes(UTF8_CHARSET)));
  }

  /**
   * Adds free text report comment + stacktrace if avaliable.
   * Current dir root of the zip.
   */
  private void addCommentsEntry() {
    final String fileName = "comments";
    String text = report.text;
    if (report.stacktrace != null) {
      LOG.f("Feedback report has a stacktrace.");
      text += "\n\nStacktrace:\n" + report.stacktrace;
    }
    LOG.d("Adding {} to archive.", fileName);
    entries.add(new ByteArchiveEntry(uniqueEntryName(fileName), text.getBytes(UTF8_CHARSET)));
  }

  /**
   * Adds free text report comment + failures + stacktrace if avaliable.
   * Current dir root of the zip.
   * @param failures - Exceptions thrown during sending feedback with logs
   */
  private void addCommentsEntryWithFailures(Exception[] failures) {
    final String fileName = "comments";
    String text = report.text;
    if (report.stacktrace != null) {
      LOG.f("Feedback report has a stacktrace.");
      text += "\n\nStacktrace:\n" + report.stacktrace;
    }
    // A null array, an empty array and null elements are all skipped. The failure section is
    // appended only when at least one non-null exception is present.
    if (failures != null) {
      String failureReport = "";
      for (Exception e : failures) {
        if (e == null) {
          continue;
        }
        LOG.f("Adding feedback failure stacktrace to the report archive.");
        failureReport += ExceptionUtils.getStackTrace(e) +"\n\n";
      }

      // Still empty here only when no non-null exception was found.
      if(!"".equals(failureReport)) {
        LOG.d("Including all feedback sending failures to the file: {}.", fileName);
        text += "\n\nSending feedback with logs failed! Stacktraces:\n" + failureReport;
      }
    }
    LOG.d("Adding {} to archive.", fileName);
    entries.add(new ByteArchiveEntry(uniqueEntryName(fileName), text.getBytes(UTF8_CHARSET)));
  }

  /**
   * Adds all log files to the archive.
   * Current dir: logs/
   */
  private void addAllLogEntries() {
    for (File logFile : report.logFiles) {
      // Logs with the same file name from different directories collide under logs/ and get a UUID
      // suffix.
      entries.add(new FileArchiveEntry(uniqueEntryName("logs/" + logFile.getName()), logFile));
    }
  }

  /**
   * Adds only logs with matching names.
   */
  private void addFilteredLogEntries() {
    for (File logFile : report.logFiles) {
      if(LOG_FILE_NAMES.contains(logFile.getName())) {
        entries.add(new FileArchiveEntry(uniqueEntryName("logs/" + logFile.getName()), logFile));
      }
    }
  }

  /**
   * Adds the report, comments and all log files to the archive entries.
   *
   * @throws IllegalStateException - if archive already created
   */
  public void buildWithAllLogs() {
    // Entries go into the zip in this order: report, comments, logs.
    ensureNotCreated();
    addReportEntry();
    addCommentsEntry();
    addAllLogEntries();
  }

  /**
   * Adds the report, comments and only specific logs to the archive entries.
   *
   * @throws IllegalStateException - if archive already created
   */
  public void buildWithFilteredLogs() {
    ensureNotCreated();
    addReportEntry();
    addCommentsEntry();
    addFilteredLogEntries();
  }

  /**
   * Adds the report and comments with the failure stacktraces appended, but no log files.
   */
  public void buildWithFailures(Exception[] failures) {
    ensureNotCreated();
    addReportEntry();
    addCommentsEntryWithFailures(failures);
  }

  /**
   * Ensures this builder can't be used more than once.
   */
  private void ensureNotCreated() {
    // This only blocks building after createArchive. Calling two build methods before it adds both
    // sets, and repeated names get suffixes.
    if (archiveFile != null) {
      throw new IllegalStateException("Zip already created!");
    }
  }

  /**
   * Creates the actual archive file.
   */
  public File createArchive() throws IOException {
    LOG.d("Generating feedback archive with {} files.", entries.size());
    // archiveFile is set before writing, so the builder counts as created even if the write below
    // throws.
    archiveFile = File.createTempFile("jr-android-feedback", ".zip");
    ArchiveWriter.write(entries.toArray(new ArchiveEntry[entries.size()]), archiveFile);
    LOG.d("Created feedback archive at {} (size {})", archiveFile, FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(archiveFile)));
    return archiveFile;
  }

  /**
   * Sends report zip to server as multipart/form-data.
   * @throws IllegalStateException - if archive is not created
   */
  public void sendFeedback2() throws IOException {
    String serverUrl = "https://update.feedback-service.example/jrebel-android";

    // createArchive must have run first.
    if (archiveFile == null) {
      throw new IllegalStateException("Zip not created!");
    }

    LOG.f("Sending feedback.");

    // A new adapter and client are built on every call.
    final FeedbackEndpoint feedbackEndpointClient = new RestAdapter.Builder().setEndpoint(serverUrl)
        .setClient(new RetrofitHttpClient())
        .build()
        .create(FeedbackEndpoint.class);
    // The Response is ignored, so a failure reaches the caller only if this call throws.
    feedbackEndpointClient.sendFeedback(new TypedFile("application/zip", this.archiveFile));

    LOG.f("Sending feedback finished.");

  }

  public interface FeedbackEndpoint {

    /**
     * The zip is sent as a single multipart part named "jrebel-android-report" with content type
     * application/zip.
     */
    @Multipart
    @POST("/tickets/")
    Response sendFeedback(@Part("jrebel-android-report") TypedFile archive);

  }

}
