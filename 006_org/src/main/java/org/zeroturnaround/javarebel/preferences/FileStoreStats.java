package org.zeroturnaround.javarebel.preferences;

import java.util.concurrent.atomic.AtomicLong;

/** How long the preference stores held their file lock. */
class FileStoreStats {
  private static final AtomicLong locks = new AtomicLong();
  private static final AtomicLong lockedNanos = new AtomicLong();

  static void recordLock(long nanos) {
    locks.incrementAndGet();
    lockedNanos.addAndGet(nanos);
  }
}
