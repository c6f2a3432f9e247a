/*
 * Tracks changes to registered files and directories through file-event listeners from
 * ResourceIntegrationFactory. Each registration feeds one of three DirtyListener flags. isDirty
 * does a real check at most once per configured check interval, combines those flags with a sticky
 * failure flag into one answer, and then clears the flags through reset. Single files are also
 * stored with their last-modified times, so that events from a file's parent directory can be
 * narrowed down to real changes of that file.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class FileMonitorAdapter {

  private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();
  /**
   * Maps each canonical file to the last-modified time seen at registration or at the latest
   * checkFiles pass. Its monitor also guards the whole of isDirty.
   */
  private final Map<File, Long> files = Collections.synchronizedMap(new HashMap<File, Long>());

  /**
   * The inner listeners stay referenced here so that isDirty can read their flags. Only the
   * wrapped listeners are registered with or removed from the integration.
   */
  private final DirtyListener innerDirListener = new DirtyListener(false);
  private final FileEventListener listenerDir = WeakUtil.weak(innerDirListener);

  private final DirtyListener innerFileListener = new DirtyListener(false);
  private final FileEventListener listenerFile = WeakUtil.weak(innerFileListener);

  private final DirtyListener innerRecursiveListener = new DirtyListener(true);
  private final FileEventListener listenerRecursive = WeakUtil.weak(innerRecursiveListener);
  /**
   * When true, change and remove events are ignored, and only additions and dirty notices mark a
   * listener dirty.
   */
  private final boolean onlyAdd;

  private volatile long lastScan;
  /**
   * Set when a registration fails or a listener reports failure. Nothing here clears it, so from
   * then on isDirty returns true once per elapsed interval.
   */
  private volatile boolean failed = false;
  private volatile boolean directories = false;

  public FileMonitorAdapter() {
    this(false);
  }

  public FileMonitorAdapter(boolean onlyAdd) {
    lastScan = System.currentTimeMillis();
    this.onlyAdd = onlyAdd;
    LoggerFactory.getLogger("Util").info("Created " + MiscUtil.identityToString(this) + " with d="
           + MiscUtil.identityToString(listenerDir) + " and f="
           + MiscUtil.identityToString(listenerFile) + "and r="
           + MiscUtil.identityToString(listenerRecursive));
  }

  public void addFile(File f) {
    try {
      f = f.getCanonicalFile();
    } catch (IOException e) {
      f = f.getAbsoluteFile();
    }
    // A path that does not exist at registration is skipped and is not picked up later.
    if (!f.exists()) return;
    if (!f.isDirectory()) {
      files.put(f, f.lastModified());
      // A plain file is watched through its parent directory, so any event there marks the file
      // listener dirty. checkFiles then compares times to tell whether a registered file really
      // changed.
      if (!ResourceIntegrationFactory.getInstance().addFileListener(f.getParentFile(), listenerFile)) failed = true;
    } else {
      directories = true;
      if (!ResourceIntegrationFactory.getInstance().addFileListener(f, listenerDir)) failed = true;
    }
  }

  public void addRecursiveDir(URL url) {
    if (ResourceUtils.isFileURL(url)) {
      addRecursiveDir(ResourceUtils.getFile(url));
    }
  }

  public void addRecursiveDir(RebelSource rebelSource) {
    addRecursiveDir(rebelSource.getDir());
  }

  public void addRecursiveDir(File f) {
    // Flags directories even when f is not a directory and no listener gets added.
    directories = true;
    try {
      f = f.getCanonicalFile();
    } catch (IOException e) {
      f = f.getAbsoluteFile();
    }
    if (f.isDirectory() && !ResourceIntegrationFactory.getInstance().addFileListener(f, listenerRecursive)) {
      failed = true;
    }
  }

  public boolean isDirty() {
     synchronized (files) {
      // Nothing is reported until CHECK_INTERVAL has passed since the last reset. After that, a
      // scan runs if a registration failed, any listener is dirty, or the integration reports
      // itself disabled. Earlier calls return false and keep the flags for a later call.
      if (lastScan + CHECK_INTERVAL < System.currentTimeMillis() && (failed || isAnyDirty() || !ResourceIntegrationFactory.getInstance().isEnabled())) {
        boolean result = failed;
        if (directories && (innerDirListener.dirty || innerRecursiveListener.dirty)) {
          result = true;
        }
        // Timestamps are compared only when the file listener fired, unless failure with
        // registered directories already forces the result. With only files registered, a failure
        // still lets checkFiles refresh the stored times.
        if (innerFileListener.dirty && (!failed || !directories)) {
          result |= checkFiles();
        }
        // Flags are cleared and lastScan restamped whatever the result, which starts the next
        // interval.
        reset();
        return result;
      } else {
        return false;
      }
    } 
  }

  /**
   * Runs only inside isDirty's lock on files, as iterating the synchronized map's key set
   * requires. A put on an existing key is not a structural change, so it does not disturb the
   * loop. Any differing time, earlier or later, counts as a change.
   */
  private boolean checkFiles() {
    StopWatch sw = LoggerFactory.getLogger("Util").createStopWatch("DirtyCheck");
    try {
      boolean result = false;
      for (File f : files.keySet()) {
        long last = f.lastModified();
        if (last != files.get(f).longValue()) {
          files.put(f, last);
          result = true;
        }
      }
      return result;
    } finally {
      if (sw != null) sw.stop();
    }
  }

  private boolean isAnyDirty() {
    return innerDirListener.dirty || innerFileListener.dirty || innerRecursiveListener.dirty;
  }

  /**
   * Clears only the dirty flags and restarts the interval. The failed flag and the registered
   * files stay.
   */
  public void reset() {
    innerDirListener.reset();
    innerFileListener.reset();
    innerRecursiveListener.reset();
    lastScan = System.currentTimeMillis();
  }

  public String toString() {
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    return MiscUtil.identityToString(this) + " scanned at " + dateFormat.format(new Date(lastScan)) + (isAnyDirty() ? " dirty" : "") + (failed ? " failed" : "") + (directories ? " directories" : "") + (files.size() > 0 ? " files:" + files.size() : "");
  }

  /**
   * Unregisters all three listeners and forgets the files. The directories and failed flags are
   * left as they are.
   */
  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerDir);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerFile);
    ResourceIntegrationFactory.getInstance().removeFileListener(listenerRecursive);
    files.clear();
  }

  /**
   * An inner class, so that onFailure can set the adapter's failed flag and the event methods can
   * read onlyAdd. dirty is volatile because event callbacks write it and isDirty reads it with no
   * lock in common.
   */
  private class DirtyListener implements FileEventListener {

    private final boolean recursive;

    volatile boolean dirty;

    DirtyListener(boolean recursive) {
      this.recursive = recursive;
    }

    public boolean isRecursive() {
      return recursive;
    }

    public void onFileAdd(File file) {
      dirty = true;
    }

    public void onFileChange(File file) {
      if (!onlyAdd) {
        dirty = true;
      }
    }

    public void onFileRemove(File file) {
      if (!onlyAdd) {
        dirty = true;
      }
    }

    public void onFileDirty(File file) {
      dirty = true;
    }

    public void onFailure() {
      failed = true;
    }

    void reset() {
      dirty = false;
    }

    public String toString() {
      return MiscUtil.identityToString(this) + (recursive ? " is recursive" : "") + (dirty ? " is dirty" : "") + " in " + MiscUtil.identityToString(FileMonitorAdapter.this);
    }
  }

}
