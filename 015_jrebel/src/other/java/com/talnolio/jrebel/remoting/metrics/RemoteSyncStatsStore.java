/*
 * Keeps a history of sync times in a text file in the user's home directory, one
 * "synctime:<value>" line per sync. storeSyncTime appends a line, getSyncTimes reads the matching
 * lines back as integers and skips any it cannot parse, and cleanStats deletes the file. All three
 * synchronize on the one instance, so within this JVM only one of them uses the file at a time.
 * I/O failures are logged, not thrown.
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

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemoteSyncStatsStore {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteSyncStatsStore.class);

  private static final RemoteSyncStatsStore instance = new RemoteSyncStatsStore();

  private static final String STORAGE_FILE_NAME = "jrebel-remote.stats";

  private static final String SYNC_TIME_PREFIX = "synctime";
  private static final String SEPARATOR = ":";

  private final File storageFile;

  private RemoteSyncStatsStore() {
    this.storageFile = new File(JRebelCommon.getUserHomeDir(), STORAGE_FILE_NAME);
  }

  static RemoteSyncStatsStore getInstance() {
    return instance;
  }

  synchronized void storeSyncTime(long syncTime) {
    FileWriter fileWriter = null;
    try  {
      // Append mode keeps earlier entries, and FileWriter creates the file if it is missing.
      fileWriter = new FileWriter(storageFile, true); // append
      // For example, syncTime 1500 writes the line synctime:1500.
      fileWriter.write(SYNC_TIME_PREFIX + SEPARATOR + syncTime + "\n");
    } catch (IOException e) {
      log.error(e);
    } finally {
      IOUtils.closeQuietly(fileWriter);
    }
  }

  @NotNull
  synchronized List<Integer> getSyncTimes() {
    if (!storageFile.exists()) {
      // A missing file means nothing has been stored since the last clean.
      return Collections.emptyList();
    }

    List<Integer> syncTimes = new ArrayList<>();

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(storageFile));
      String line;
      while((line = reader.readLine()) != null) {
        // Lines without the prefix are skipped without any log.
        if(line.startsWith(SYNC_TIME_PREFIX)) {
          Integer syncTime = readSyncTime(line);
          if (syncTime != null) {
            syncTimes.add(syncTime);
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
  private Integer readSyncTime(@NotNull String statsString) {
    String[] stats = statsString.split(SEPARATOR);
    // The line must split into exactly two parts, so a value that contains another colon is
    // rejected. So is an empty value: "synctime:" splits into one part because split drops
    // trailing empty strings.
    if (stats.length != 2) {
      log.warn("Failed to read sync time from {} because of unexpected format", statsString);
      return null;
    }
    String syncTimeAsString = stats[1];
    try {
      // Times are stored as long but read back as Integer, so a value above Integer.MAX_VALUE
      // fails here and is logged and skipped.
      return Integer.valueOf(syncTimeAsString);
    } catch (NumberFormatException e) {
      log.error("Failed to parse sync time from " + statsString + ", time as string: " + syncTimeAsString, e);
      return null;
    }
  }

  synchronized void cleanStats() {
    // A file that does not exist counts as already clean; only a failed delete is logged.
    if (storageFile.exists() && !storageFile.delete()) {
      log.error("Failed to delete stats store file {}", storageFile.getAbsolutePath());
    }
  }

}
