/*
 * Appends sync times as "synctime:<value>" lines to a stats file in the user home directory and
 * reads them back as integers. storeSyncTime, getSyncTimes and cleanStats all synchronize on the
 * instance, so appends, reads and deletion made through one store do not interleave. After
 * cleanStats deletes the file, reads return an empty list until the next append creates the file
 * again.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemoteSyncStatsStore {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteSyncStatsStore.class);
  private static final String STORAGE_FILE_NAME = "jrebel-remote.stats";
  private static final String SYNC_TIME_PREFIX = "synctime";
  private static final String SEPARATOR = ":";
  private final File storageFile;

  public RemoteSyncStatsStore() {
    this.storageFile = new File(JRebelConfiguration.getUserHomeDir(), STORAGE_FILE_NAME);
  }

  /**
   * The file is opened in append mode and created if absent, so each call adds exactly one line
   * and keeps earlier entries. A write failure is logged and not thrown.
   */
  public synchronized void storeSyncTime(long syncTime) {
    createDirs(storageFile.getParentFile());
    FileWriter writer = null;
    try {
      writer = new FileWriter(storageFile, true);
      writer.write(SYNC_TIME_PREFIX + SEPARATOR + syncTime + "\n");
    } catch (IOException e) {
      log.error(e);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }

  /**
   * If creation fails, only a warning is logged; the FileWriter opened afterwards then fails, and
   * its IOException is logged by storeSyncTime.
   */
  private static void createDirs(File dir) {
    if (!dir.exists() && !dir.mkdirs()) {
      log.warn("Failed to create directory {}", dir);
    }
  }

  @NotNull
  synchronized List<Integer> getSyncTimes() {
    // A missing file, for example after cleanStats, yields an immutable empty list rather than the
    // mutable list built below.
    if (!storageFile.exists()) {
      return Collections.emptyList();
    }
    List<Integer> syncTimes = new ArrayList<>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(storageFile));
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines without the prefix are ignored, and prefixed lines that fail to parse are dropped,
        // so the result can hold fewer entries than the file has lines. If an IOException occurs
        // mid-read, the values parsed so far are still returned.
        if (line.startsWith(SYNC_TIME_PREFIX)) {
          Integer time = readSyncTime(line);
          if (time != null) {
            syncTimes.add(time);
          }
        }
      }
    } catch (IOException e) {
      log.error(e);
    } finally {
      IOUtils.closeQuietly(reader);
    }
    return syncTimes;
  }

  @Nullable
  private Integer readSyncTime(@NotNull String line) {
    // For example, "synctime:42" splits into ["synctime", "42"] and yields 42, while
    // "synctime:4:2" splits into three parts and yields null.
    String[] split = line.split(SEPARATOR);
    if (split.length != 2) {
      log.warn("Failed to read sync time from {} because of unexpected format", line);
      return null;
    }
    String secondsAsString = split[1];
    try {
      return Integer.valueOf(secondsAsString);
    } catch (NumberFormatException nfe) {
      log.error("Failed to parse sync time from " + line + ", time as string: " + secondsAsString, nfe);
      return null;
    }
  }

  public synchronized void cleanStats() {
    if (this.storageFile.exists() && !storageFile.delete()) {
      log.error("Failed to delete stats store file {}", storageFile.getAbsolutePath());
    }
  }
}
