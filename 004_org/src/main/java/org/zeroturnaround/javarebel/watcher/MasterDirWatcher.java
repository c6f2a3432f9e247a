/*
 * Keeps one shared snapshot per directory of every file beneath it. The snapshot is keyed by
 * slash-separated relative path and records each file's modification time and, for .class, .xml
 * and .properties files, an Adler-32 checksum. make returns the single instance for a directory
 * and registers a DirWatcher with it. The constructor registers a file-event listener and starts a
 * daemon thread that runs the first scan, then hands the instance to every registered watcher.
 * File events only set dirty or failed. checkChanged later rescans, swaps in a new map and marks
 * every watcher dirty.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

class MasterDirWatcher {

  private static final Logger log = LoggerFactory.getLogger("MasterDirWatcher");
  /**
   * Read once when the class loads and added to lastScan, so it is used as a millisecond interval.
   */
  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

  private final File root;
  /**
   * Replaced as a whole and never mutated, and volatile so callers of getFiles on other threads
   * see the map the scan thread or rescan assigned; null until the first scan finishes.
   */
  private volatile Map<String, MasterFileInfo> files;
  private final Listener listenerImpl = new Listener();
  /**
   * Only this WeakUtil wrapper is registered with the resource integration, while listenerImpl
   * keeps the Listener itself strongly reachable from this watcher.
   */
  private final FileEventListener listener = WeakUtil.weak(listenerImpl);
  /**
   * Starts at construction time, so no rescan can happen until CHECK_INTERVAL after creation.
   */
  private volatile long lastScan = System.currentTimeMillis();
  private volatile boolean dirty = false;
  /**
   * Set when listener registration fails or events fail, and never cleared, so afterwards
   * checkChanged rescans each time the interval has passed.
   */
  private volatile boolean failed = false;
  private volatile boolean initialized = false;
  /**
   * One instance per directory, shared by all DirWatchers on it, and guarded by the class-level
   * synchronization of make.
   */
  private static final Map<File, MasterDirWatcher> masterWatchers = new WeakHashMap<File, MasterDirWatcher>();

  /**
   * Guarded by lock wherever it is read or changed.
   */
  private Set<DirWatcher> watchers = WeakUtil.createWeakHashSet();
  private final Object lock = new Object();

  /**
   * Adding under lock and checking initialized in the same block means each watcher is initialized
   * exactly once. If the first scan is done, it happens here; otherwise the scan thread's
   * initialize loop reaches it later.
   */
  public static synchronized MasterDirWatcher make(File dir, DirWatcher dw) {
    if (dir == null) {
      throw new IllegalArgumentException("file should not be null");
    }
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("file should be directory");
    }
    MasterDirWatcher mdw = masterWatchers.get(dir);
    if (mdw == null) {
      mdw = new MasterDirWatcher(dir);
      masterWatchers.put(dir, mdw);
    }
    synchronized(mdw.lock) {
      mdw.watchers.add(dw);
      if (mdw.initialized) mdw.initialize(dw);
    }
    return mdw;
  }

  private MasterDirWatcher(File dir) {
    this.root = dir;
    // A false result marks the watcher failed, so it falls back to timed rescans instead of
    // relying on events.
    if (!ResourceIntegrationFactory.getInstance().addFileListener(root, listener)) {
      failed = true;
    }
    log.info("Created '{}' for '{}'.", MiscUtil.identityToString(this), dir);
    // The first scan runs off the caller's thread so make returns at once, and the thread is a
    // daemon so it does not keep the JVM alive.
    Thread t = new Thread(new Runnable() {
      public void run() {
        long scanStart = System.currentTimeMillis();
        // Assigned before initialize runs so watchers that are handed this instance can already
        // read the map.
        files = scan();
        long scanTime = System.currentTimeMillis() - scanStart;
        log.info("Initialized '{}' for '{}' scanned in {} ms.", MiscUtil.identityToString(MasterDirWatcher.this), root, scanTime);
        initialize();
      }
    });
    t.setDaemon(true);
    t.start();
  }

  private void initialize() {
    synchronized (lock) {
      initialized = true;
      for (DirWatcher dw : watchers) {
        initialize(dw);
      }
    }
  }

  /**
   * Caller holds lock; passing on dirty and failed lets a watcher that joins late learn about
   * events seen before it registered.
   */
  private void initialize(DirWatcher dw) {
    dw.initialize(this);
    if (dirty) dw.makeDirty();
    if (failed) dw.makeFailed();
  }

  Map<String, MasterFileInfo> getFiles() {
    return this.files;
  }

  /**
   * Any Throwable from the first scan is logged and becomes an empty map, so files does not stay
   * null once the thread ends.
   */
  private Map<String, MasterFileInfo> scan() {
    try {
      return scan(null);
    } catch (Throwable e) {
      log.error("Initial scan '" + MiscUtil.identityToString(this) + "' for '" + root + "' failed with: " + e.getMessage(), e);
      return Collections.emptyMap();
    }
  }

  private Map<String, MasterFileInfo> scan(final Map<String, MasterFileInfo> existing) {
    // Existing is null on the first scan and the previous map on a rescan, which also picks the
    // stopwatch name.
    StopWatch sw = log.createStopWatch("MasterDirWatcher#" + (existing != null ? "re" : "") + "scan");

    try {
      final Map<String, MasterFileInfo> files = new HashMap<String, MasterFileInfo>();
      scan(root, "", new FileHandler() {
        public void handle(String path, File f) {
          MasterFileInfo old = existing != null ? existing.get(path) : null;
          files.put(path, createFileInfo(f, old));
        }
      });
      return files;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private interface FileHandler {
    public void handle(String path, File f);
  }

  /**
   * A hash is reused only when the timestamp is unchanged. For example, a file first seen at time
   * 1000 with hash H keeps H if a rescan sees 1000 again, with no read; if it sees 2000, its bytes
   * are read and hashed anew.
   */
  private MasterFileInfo createFileInfo(File file, MasterFileInfo existing) {
    long lastModified = lastModified(file);
    if (existing == null) {
      return new MasterFileInfo(file, lastModified, hash(getBytes(file)));
    } else {
      long hash = lastModified == existing.lastModified ? existing.hash : hash(getBytes(file));
      return new MasterFileInfo(file, lastModified, hash);
    }
  }

  /**
   * Builds paths relative to the root, such as "a.xml" and then "com/Foo.class" inside
   * subdirectory com. Only files reach the handler, and a null listFiles result is skipped.
   */
  private void scan(File dir, String path, FileHandler fh) {
    String prefix = "".equals(path) ? "" : path + "/";
    File[] files = dir.listFiles();

    if (files != null) {
      for (File f : files) {
        String filePath = prefix + f.getName();
        if (f.isDirectory()) {
          scan(f, filePath, fh);
        } else if (acceptPath(filePath)) {
          fh.handle(filePath, f);
        }
      }
    }
  }

  private boolean acceptPath(String path) {
    // every file under the root is tracked
    return true;
  }

  /**
   * Instance synchronization keeps two callers from rescanning at once; lastScan is taken after
   * the rescan, so the interval counts from its end.
   */
  synchronized void checkChanged() {
    if (initialized && (failed || dirty) && this.lastScan + CHECK_INTERVAL < System.currentTimeMillis()) {
      rescan();
      this.lastScan = System.currentTimeMillis();
    }
  }

  private void rescan() {
    // Copied because the trace loop removes each matched path, leaving only removed files behind.
    Map<String, MasterFileInfo> oldFiles = new HashMap<String, MasterFileInfo>(this.files);
    Map<String, MasterFileInfo> newFiles = scan(oldFiles);
    if (log.isTraceEnabled()) {
      for (Map.Entry<String, MasterFileInfo> e : newFiles.entrySet()) {
        String path = e.getKey();
        MasterFileInfo fi = e.getValue();
        MasterFileInfo oldFi = oldFiles.remove(path);
        if (oldFi == null) {
          log.trace("'{}' added file '{}'", MiscUtil.identityToString(this), fi.file);
        } else {
          // A file counts as changed when its time moved and its hash differs, or when its hash is
          // 0 and so there is no content to compare.
          if (fi.lastModified != oldFi.lastModified && (fi.hash != oldFi.hash || fi.hash == 0)) {
            log.trace("'{}' changed file '{}'", MiscUtil.identityToString(this), fi.file);
          }
        }
      }
      for (MasterFileInfo fi : oldFiles.values()) {
        log.trace("'{}' removed file '{}'", MiscUtil.identityToString(this), fi.file);
      }
    }
    files = newFiles;
    dirty = false;
    synchronized (lock) {
      // Every watcher is marked dirty after each rescan, whether or not any file differed.
      for (DirWatcher dw : watchers) {
        dw.makeDirty();
      }
    }
  }

  /**
   * 0 stands for "not hashed": files whose bytes were skipped or could not be opened.
   */
  private static long hash(byte[] bytes) {
    if (bytes == null) {
      return 0L;
    }

    StopWatch sw = log.createStopWatch("MasterDirWatcher#hash");
    try {
      Checksum check = new Adler32();
      check.update(bytes, 0, bytes.length);
      return check.getValue();
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }
  }

  private static byte[] getBytes(File f) {
    // Only these three file types are read; all others get hash 0 and are compared by timestamp
    // alone.
    if (!f.getPath().endsWith(".class") && !f.getPath().endsWith(".xml") && !f.getPath().endsWith(".properties")) {
      return null;

    }
    StopWatch sw = log.createStopWatch("MasterDirWatcher#getBytes");
    try {
      return IoUtil.getBytesAndClose(new FileInputStream(f));
    } catch (FileNotFoundException e) {
      log.warn("Failed to get bytes for '{}'", f, e);
      return null;
    } finally {
      if (sw != null) {
        sw.stop();
      }
    }

  }

  private static long lastModified(File f) {
    return f.lastModified();
  }

  /**
   * Immutable per-file snapshot of one scan.
   */
  static class MasterFileInfo {
    final File file;
    final long lastModified;
    final long hash;

    MasterFileInfo(File f, long lastModified, long hash) {
      this.file = f;
      this.lastModified = lastModified;
      this.hash = hash;
    }

  }

  /**
   * Every kind of event only sets dirty; the next rescan works out what actually differs.
   */
  private class Listener implements FileEventListener {

    public boolean isRecursive() {
      return true;
    }

    public void onFileAdd(File file) {
      MasterDirWatcher.this.dirty = true;
    }

    public void onFileChange(File file) {
      MasterDirWatcher.this.dirty = true;
    }

    public void onFileRemove(File file) {
      MasterDirWatcher.this.dirty = true;
    }

    public void onFileDirty(File file) {
      MasterDirWatcher.this.dirty = true;
    }

    /**
     * Failure reaches watchers right away, under lock, instead of waiting for a rescan.
     */
    public void onFailure() {
      MasterDirWatcher.this.failed = true;
      synchronized (lock) {
        for (DirWatcher dw : watchers) {
          dw.makeFailed();
        }
      }
      log.info("File events failed on '{}'", MiscUtil.identityToString(MasterDirWatcher.this));
    }
  }

  @Override
  public String toString() {

    return MiscUtil.identityToString(this) + " for '" + root + "' dirty = " + dirty + " failed = " + failed + " initialized = " + initialized;
  }

}
