/*
 * Sends each timeline to the storage client on the executor and keeps a per-type upload count on
 * disk. The count is updated only after the put succeeds: the counts map is incremented and then
 * written in full to countsFile as JSON. TimelineReportTask reads the same counts, together with
 * the limited flag, to decide whether to send. The limited flag is computed once from the email
 * address at construction.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads timeline data.
 * <p>
 * Each timeline is published as a new object with metadata.
 */
public class TimelineUploader {

  /**
   * Joda formatters are immutable and thread-safe, so the one shared instance can be used from
   * executor threads.
   */
  static final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd");
  static final Logger logger = LoggerFactory.getLogger(TimelineUploader.class);

  final S3Uploader client;
  final Executor executor;
  final Path countsFile;

  final boolean limited;
  final String email;
  final String jrebelVersion;
  final TimelineCounts counts;

  public TimelineUploader(S3Uploader client, Executor executor, String email, String jrebelVersion, TimelineCounts counts, Path countsFile) {
    this.client = client;
    this.executor = executor;
    this.email = email;
    this.jrebelVersion = jrebelVersion;
    this.counts = counts;
    this.countsFile = countsFile;
    this.limited = InternalUsers.isNotInternal(email);
  }

  public void sendTimeline(final TimelineInfo info, final String json) {
    // The upload runs later on the executor, so this method returns before anything is sent.
    executor.execute(new Runnable() {
      @Override
      public final void run() {
        try {
          DateTime now = new DateTime();
          // The key is a day folder in yyyy-MM-dd form followed by a random UUID, which keeps each
          // upload a separate object.
          String key = "timelines/" + dateFormat.print(now) + "/" + UUID.randomUUID().toString();
          logger.debug("Sending timeline {}", key);

          String timestamp = now.toString();
          Map<String, String> metadata = new HashMap<String, String>();
          metadata.put("email", email);
          metadata.put("timestamp", timestamp);
          metadata.put("jrebelVersion", jrebelVersion);

          Map<String, String> timelineInfo = new HashMap<String, String>();
          timelineInfo.put("type", info.kind.toString());
          if (info.installReason != null) {
            timelineInfo.put("installReason", info.installReason.toString());
          }
          if (info.installType != null) {
            timelineInfo.put("installType", info.installType.toString());
          }
          if (info.classesChanged != null) {
            timelineInfo.put("classesChanged", info.classesChanged.toString());
          }
          if (info.onlyRclassesChanged != null) {
            timelineInfo.put("onlyRclassesChanged", info.onlyRclassesChanged.toString());
          }
          if (info.androidResourcesChanged != null) {
            timelineInfo.put("androidResourcesChanged", info.androidResourcesChanged.toString());
          }
          if (info.classPathResourcesChanged != null) {
            timelineInfo.put("classPathResourcesChanged", info.classPathResourcesChanged.toString());
          }
          // None of the info keys overlap email, timestamp or jrebelVersion, so merging them
          // overwrites nothing; null info fields are left out entirely.
          metadata.putAll(timelineInfo);

          client.putObjectWithMetadata(key, json, metadata);

          // Update counter:
          String counterName = info.describe();
          // get returns null the first time a type is counted, and that value goes to sum together
          // with 1.
          counts.counts.put(counterName, ClassNameMapper.sum(counts.counts.get(counterName), 1));
          String countsJson = JsonCodec.toJson(counts);
          // Files.write with default options creates the file or truncates it, so the file always
          // holds the full current counts map.
          Files.write(countsFile, countsJson.getBytes("UTF-8"));
          logger.debug("Updated {}: {}", countsFile, counts.counts);

        } catch (Throwable e) {
          logger.debug("Could not send timeline.", e);
        }
      }
    });
  }

}
