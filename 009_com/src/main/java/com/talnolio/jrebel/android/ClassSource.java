package com.talnolio.jrebel.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * What the service keeps of the app's class files between reloads (CachedMetadata.source): their checksums, by which
 * a reload finds the changed classes, and the paths of the library classes they resolved to.
 */
public final class ClassSource implements Serializable {
  private final ResourceChecksumState checksums = new ResourceChecksumState();
  private final List<String> resourcePaths = new ArrayList<>();
  public transient Semaphore reloadLock = new Semaphore(1);

  public AdlerChecksumTracker snapshot() {
    return checksums.snapshot();
  }

  public void restore(ChecksumTracker tracker) {
    checksums.restore(tracker);
  }

  public AdlerChecksumTracker readChecksums() {
    return checksums.snapshot();
  }

  public void writeChecksums(ChecksumTracker tracker) {
    checksums.restore(tracker);
  }

  public void writeResourcePaths(Collection<String> paths) {
    resourcePaths.clear();
    resourcePaths.addAll(paths);
  }
}
