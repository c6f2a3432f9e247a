/*
 * Builds a zipped diagnostics archive for a feedback report and uploads it, falling back to
 * smaller archives when an attempt fails. submitLogs passes four strategies to
 * submitWithFallbacks: all logs, only today's logs, an emergency archive built from the failures
 * so far, and a last strategy that records a metrics event and throws. submitWithFallbacks runs
 * them in order and stops at the first archive that is sent. It fills a shared history array with
 * each failure so that later strategies can read the earlier ones.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.application.JRebelApplicationComponent;
import com.zt.jrebel.android.metrics.IdeMetrics;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Provides diagnostics archive creation and submission
 */
public class LogArchiveSubmitter {

  private static final Logger logger = LoggerFactory.getLogger(LogArchiveSubmitter.class);

  /**
   * Largest archive, in bytes (20 MiB), that is sent to the server.
   */
  private static final Long MAX_ARCHIVE_BYTES = 20971520L;

  public static void submitLogs(final FeedbackReport feedbackReport) throws Exception {
    submitWithFallbacks(
        new ArchiveStrategy() {
          @Override
          public FeedbackArchive buildArchive(Exception[] history) {
            FeedbackArchive archive = new FeedbackArchive(feedbackReport);
            getLogger().info("Including all JRebel for Android logs to the archive.");
            archive.buildFullArchive();
            return archive;
          }
        },
        new ArchiveStrategy() {
          @Override
          public FeedbackArchive buildArchive(Exception[] history) {
            FeedbackArchive archive = new FeedbackArchive(feedbackReport);
            getLogger().info("Building archive from only today's logs.");
            archive.buildFilteredArchive();
            return archive;
          }
        },
        new ArchiveStrategy() {
          @Override
          public FeedbackArchive buildArchive(Exception[] history) {
            FeedbackArchive archive = new FeedbackArchive(feedbackReport);
            getLogger().info("Building minimal emergency archive.");
            // At this point history holds the exceptions of the first two strategies; the later
            // slots are still null.
            archive.buildFailureArchive(history);
            return archive;
          }
        },
        new ArchiveStrategy() {
          @Override
          public FeedbackArchive buildArchive(Exception[] history) {
            // With four strategies, length - 2 is index 2, the failure of the emergency archive
            // that ran just before this one.
            Exception ex = history[history.length - 2];
            IdeMetrics metrics =
                JRebelApplicationComponent.getMetricsComponent().getMetricsOrNull();
            if (metrics != null) {
              getLogger().info("Sending feedback failure event.");
              metrics.feedbackFailed(ex);
            }
            // This is the last strategy, so throwing here makes the loop rethrow to the caller
            // after logging it.
            throw new RuntimeException(
                "Sending the archive about the error on logs submission also failed.", ex);
          }
        }
    );
  }

  /**
   * Tries to submit feedback with each archive strategy in turn until one succeeds.
   *
   * @param strategies strategies for building archives.
   * @throws Exception the failure of the last strategy when all of them failed
   */
  public static void submitWithFallbacks(ArchiveStrategy... strategies) throws Exception {
    File zipFile = null;
    int numStrategies = strategies.length;
    // Slot i receives the exception of strategy i; slots for strategies that have not run stay
    // null.
    Exception[] archivingHistory = new Exception[numStrategies];
    for (int i = 0; i < numStrategies; i++) {
      ArchiveStrategy strategy = strategies[i];
      try {
        FeedbackArchive archive = strategy.buildArchive(archivingHistory);
        zipFile = archive.createZipFile();
        long originalSize = FileUtils.sizeOf(zipFile);
        // Oversized archives fail before upload: a 25 MiB zip exceeds the 20 MiB limit, so the
        // next strategy is tried.
        if (originalSize > MAX_ARCHIVE_BYTES) {
          throw new RuntimeException(String.format(
              "Packed zip of logs with size %s is too big for the server! Not trying to send.",
              FileUtils.byteCountToDisplaySize(originalSize)));
        }
        archive.send();
        break;
      } catch (Exception e) {
        archivingHistory[i] = e;
        boolean messageLogged = false;
        if (e instanceof RetrofitError) {
          RetrofitError r = (RetrofitError) e;
          if (r.getKind() == RetrofitError.Kind.HTTP) {
            Response response = r.getResponse();
            int code = response.getStatus();
            // HTTP 413 from the server means the payload was too large; it is logged as a warning
            // with the zip's path and size instead of as an error.
            if (code == 413) {
              String zipFileSize = null;
              if (zipFile != null) {
                zipFileSize = FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(zipFile));
              }
              String text = "Packed zip of logs %s with size %s was too big for the server!";
              getLogger().warn(String.format(Locale.US, text, zipFile, zipFileSize), e);
              messageLogged = true;
            }
          }
        }
        if (!messageLogged) {
          getLogger().error("Unexpected error occurred when submitting logs!", e);
        }
        // Only the last strategy's failure propagates; earlier failures stay in the history and
        // the loop moves on.
        if (i == numStrategies - 1) {
          throw e;
        }
      } finally {
        // Runs after success and failure alike, so each temporary zip is removed after its
        // attempt; deleteQuietly ignores a null or missing file.
        logger.info("Deleting tmp zip file from: {}.", zipFile);
        FileUtils.deleteQuietly(zipFile);
      }
    }
  }

  static Logger getLogger() {
    return logger;
  }

  interface ArchiveStrategy {
    FeedbackArchive buildArchive(Exception[] history);
  }

}
