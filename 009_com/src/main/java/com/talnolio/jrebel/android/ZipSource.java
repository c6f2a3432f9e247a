package com.talnolio.jrebel.android;

import java.io.IOException;

/**
 * Adds the resources that changed since the tracker's state to a reload archive.
 */
public final class ZipSource {
  private final ReloadArchive archive;
  private final ChecksumTracker tracker;
  public int processedCount;

  public ZipSource(ReloadArchive archive, ChecksumTracker tracker) {
    this.archive = archive;
    this.tracker = tracker;
  }

  public void add(Resource resource) throws IOException {
    if (tracker.update2(resource) != ChangeStatus.UNCHANGED) {
      archive.addEntry(resource.getName(), resource.getBytes());
      processedCount++;
    }
  }
}
