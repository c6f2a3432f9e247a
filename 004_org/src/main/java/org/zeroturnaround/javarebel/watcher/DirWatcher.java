/*
 * Keeps its own filtered snapshot (path to FileInfo) of the files that a MasterDirWatcher reports
 * for one directory, and reports which paths were added, changed or removed between snapshots. The
 * constructor registers with the master by passing itself to MasterDirWatcher.make. initialize,
 * given the master, builds the first snapshot and wakes threads blocked in getPaths. hasChanged
 * and getAddedOrChangedPaths first ask the master to check, then rescan only if this watcher was
 * marked dirty or failed, and at most once per check interval. Volatile fields and locking on this
 * instance share state across threads.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Base on {@link MasterDirWatcher} produces information about changes made to directories provided.
 */
public class DirWatcher implements Watcher {

  private final static Logger log = LoggerFactory.getLogger("DirWatcher");
  /**
   * Throttles rescans in checkChanged: a rescan runs only when more than this many milliseconds
   * have passed since lastScan.
   */
  private final static int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  private final static boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  private final PathFilter pathFilter;
  private final ResourceByteFilter relevanceFilter;
  private final boolean detectOnlyRelevanceChanged;
  /**
   * Stays null until initialize succeeds; rescan replaces the whole map, and getPaths returns its
   * key set directly.
   */
  private volatile Map<String, FileInfo> files; // path -> FileInfo
  /**
   * Starts at construction time, so no rescan can happen until one interval has passed after
   * creation.
   */
  private volatile long lastScan = System.currentTimeMillis();
  /**
   * Cleared after each rescan; failed is never cleared in this class, so once it is set every
   * check past the interval rescans.
   */
  private volatile boolean dirty = false;
  private volatile boolean failed = false;
  /**
   * Set even when the first scan throws, so waiters never block forever; files then stays null.
   */
  private volatile boolean initialized = false;
  private final MasterDirWatcher master;

  public static DirWatcher make(File dir, PathFilter pathFilter, ResourceByteFilter relevanceFilter, boolean detectOnlyRelevanceChanged) {
    return new DirWatcher(dir, pathFilter, relevanceFilter, detectOnlyRelevanceChanged);
  }

  public static DirWatcher make(File dir, PathFilter pathFilter) {
    return make(dir, pathFilter, null, false);
  }

  private DirWatcher(File dir, PathFilter pathFilter, ResourceByteFilter relevanceFilter, boolean detectOnlyRelevanceChanged) {
    if(dir == null) {
      throw new IllegalArgumentException("file should not be null");
    }
    if(!dir.isDirectory()) {
      throw new IllegalArgumentException("file should be directory");
    }

    this.pathFilter = pathFilter;
    this.relevanceFilter = relevanceFilter;
    // Relevance-only detection needs a relevance filter, so without one this is forced to false.
    this.detectOnlyRelevanceChanged = detectOnlyRelevanceChanged && relevanceFilter != null;
    this.master = MasterDirWatcher.make(dir, this);

    log.info("Created '{}' for '{}' master='{}'.", MiscUtil.identityToString(this), dir, master);
  }

  /**
   * The flag is set in finally, and notifyAll runs under the lock that waitInitialized waits on,
   * so a failed scan still releases waiters.
   */
  void initialize(MasterDirWatcher master) {
    try {
      files = scan(master);
    } catch(Throwable e) {
      log.error("Initialize failed for '" + MiscUtil.identityToString(this) + "' with master='" + master + "'." + e.getMessage(), e);
    }
    finally {
      initialized = true;
      synchronized(this) {
        notifyAll();
      }
    }
  }

  void makeDirty() {
    log.info("Make dirty '{}' master='{}'.", MiscUtil.identityToString(this), master);
    dirty = true;
  }

  void makeFailed() {
    log.info("Make failed '{}' master='{}'.", MiscUtil.identityToString(this), master);
    failed = true;
  }

  private Map<String, FileInfo> scan() {
    if(TEST_MODE) {
      log.info("Scan '{}' master='{}'.", MiscUtil.identityToString(this), master);
    }

    return scan(master);

  }

  /**
   * Keeps only master paths accepted by pathFilter. When a relevance filter is set, each accepted
   * file is read in full on every scan.
   */
  private Map<String, FileInfo> scan(MasterDirWatcher master) {
    Map<String, FileInfo> files = new HashMap<String, FileInfo>();

    Map<String, MasterDirWatcher.MasterFileInfo> masterFiles = master.getFiles();
    for(Map.Entry<String, MasterDirWatcher.MasterFileInfo> e : masterFiles.entrySet()) {
      String filePath = e.getKey();
      MasterDirWatcher.MasterFileInfo mfi = e.getValue();
      if(acceptPath(filePath)) {
        files.put(filePath, new FileInfo(mfi, isRelevant(filePath, mfi.file)));
      }
    }

    return files;
  }

  private boolean acceptPath(String path) {
    return pathFilter == null || pathFilter.accept(path);
  }

  /**
   * A file that cannot be opened counts as not relevant.
   */
  private boolean isRelevant(String path, File file) {
    if(relevanceFilter == null) {
      return true;
    } else {
      final byte[] bytes = getBytes(file);
      if(bytes == null) {
        return false;
      }

      return relevanceFilter.accept(path, bytes);
    }
  }

  /**
   * Returns false whenever no rescan runs, including inside the interval, even though dirty stays
   * set for a later call.
   */
  public boolean hasChanged() {
    // Trigger master change check now
    master.checkChanged();

    if(failed || dirty) {
      return checkChanged().hasAnyChanged();
    }

    return false;
  }

  public Set<String> getPaths() {
    waitInitialized();
    if(files != null) {
      return files.keySet();
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * The 500 ms timed wait re-checks the flag, and interrupts are swallowed, so the caller keeps
   * waiting until initialized is true.
   */
  private void waitInitialized() {
    if(!initialized) {
      synchronized(this) {
        while(!initialized) {
          try {
            wait(500);
          } catch(InterruptedException ignore) {
          }
        }
      }
    }
  }

  /**
   * Removed paths are detected but not included in the returned set.
   */
  public Set<String> getAddedOrChangedPaths() {
    master.checkChanged();
    
    if(failed || dirty) {
      ScanResult sr = checkChanged();
      if(sr.hasAnyChanged()) {
        Set<String> changed = new HashSet<String>();
        changed.addAll(sr.added);
        changed.addAll(sr.changed);
        return changed;
      }
    }
    return Collections.emptySet();
  }

  /**
   * Synchronized so concurrent callers cannot rescan at the same time. Example: with an interval
   * of 1000 and lastScan at 5000, a call at 5800 returns NOTHING_CHANGED, while a call at 6100
   * rescans.
   */
  private synchronized ScanResult checkChanged() {
    if(TEST_MODE) {
      log.info("Check changed '{}' master='{}' initialized='{}' timeout='{}'.", MiscUtil.identityToString(this), master, initialized, (lastScan + CHECK_INTERVAL < System
          .currentTimeMillis()));
    }
    ScanResult result = NOTHING_CHANGED;
    if(initialized && lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      result = rescan();
      lastScan = System.currentTimeMillis();
    }
    return result;
  }

  /**
   * Shared empty result; callers only read it.
   */
  private final static ScanResult NOTHING_CHANGED = new ScanResult();

  private static class ScanResult {
    Set<String> added = new HashSet<String>();
    Set<String> changed = new HashSet<String>();
    Set<String> removed = new HashSet<String>();

    boolean hasAnyChanged() {
      return !added.isEmpty() || !changed.isEmpty() || !removed.isEmpty();
    }
  }

  private ScanResult rescan() {
    if(TEST_MODE) {
      log.info("Rescan '{}' master='{}'.", MiscUtil.identityToString(this), master);
    }

    ScanResult result = new ScanResult();

    Map<String, FileInfo> newFiles = scan();
    // A copy, so that matched entries can be removed from it; whatever remains afterwards was
    // deleted.
    Map<String, FileInfo> oldFiles = new HashMap<String, FileInfo>(files);
    
    for(Map.Entry<String, FileInfo> e : newFiles.entrySet()) {
      String path = e.getKey();
      FileInfo fi = e.getValue();
      FileInfo oldFi = oldFiles.remove(path);
      if(oldFi == null) {
        if(log.isTraceEnabled()) {
          log.trace("'{}' added file '{}' relevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant);
        }
        if(fi.relevant) {
          result.added.add(path);
        }
      } else if(fi.lastModified != oldFi.lastModified && (fi.hash == 0 || fi.hash != oldFi.hash)) {
        if(log.isTraceEnabled()) {
          log.trace("'{}' changed file '{}' isRelevant={} wasRelevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant, oldFi.relevant);
        }
        // Either only a change in relevance counts, or any change of a file that is or was relevant
        if(detectOnlyRelevanceChanged && fi.relevant != oldFi.relevant
            || !detectOnlyRelevanceChanged && (fi.relevant || oldFi.relevant)) {
          // Example: with relevance-only detection, a file relevant both before and after is not
          // reported, but one that switches from true to false is.
          result.changed.add(path);
        }
      }
    }

    if(!oldFiles.isEmpty()) {
      for(Map.Entry<String, FileInfo> e : oldFiles.entrySet()) {
        String path = e.getKey();
        FileInfo fi = e.getValue();
        if(log.isTraceEnabled()) {
          log.trace("'{}' removed file '{}' relevant={}", MiscUtil.identityToString(this), fi.file, fi.relevant);
        }
        if(fi.relevant) {
          result.removed.add(path);
        }
      }
    }

    // The new snapshot replaces the old one only after the comparison, and clearing dirty stops
    // further rescans until the master marks this watcher again.
    files = newFiles;
    dirty = false;

    return result;
  }

  /**
   * Returns null if the file is gone; the stopwatch may be null, hence the check.
   */
  private static byte[] getBytes(File f) {
    StopWatch sw = log.createStopWatch("DirWatcher#getBytes");
    try {
      return IoUtil.getBytesAndClose(new FileInputStream(f));
    } catch(FileNotFoundException e) {
      log.warn("Failed to get bytes for '{}'", f, e);
      return null;
    } finally {
      if(sw != null) {
        sw.stop();
      }
    }
  }

  /**
   * Timestamp and hash are copied from the master's entry, and relevance is fixed when the
   * snapshot is taken.
   */
  private static class FileInfo {
    final File file;
    final long lastModified;
    final long hash;
    final boolean relevant;

    FileInfo(MasterDirWatcher.MasterFileInfo mfi, boolean relevant) {
      this.file = mfi.file;
      this.lastModified = mfi.lastModified;
      this.hash = mfi.hash;
      this.relevant = relevant;
    }
  }

}
