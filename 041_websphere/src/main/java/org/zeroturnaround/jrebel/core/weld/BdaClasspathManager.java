package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The rebel.xml class path dirs that a bean deployment archive was scanned from (registered through WlpUtil while
 * its scan runs): a rescan is needed when a file in them changed since the last reset.
 */
public class BdaClasspathManager {

  private final Set<File> dirs = Collections.synchronizedSet(new LinkedHashSet<File>());
  private volatile long scannedAt = System.currentTimeMillis();

  void addDir(File dir) {
    dirs.add(dir);
  }

  public boolean isRescanNeeded() {
    synchronized (dirs) {
      for (File dir : dirs) {
        if (changedSince(dir, scannedAt)) return true;
      }
    }
    return false;
  }

  public void reset() {
    scannedAt = System.currentTimeMillis();
  }

  private static boolean changedSince(File file, long time) {
    if (file.lastModified() > time) return true;
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        if (changedSince(child, time)) return true;
      }
    }
    return false;
  }

  public String toString() {
    return "BdaClasspathManager" + dirs;
  }
}
