/*
 * Polls its monitored directories on a background daemon thread and forwards each reported change
 * to the listeners. Directories that fail to set up are logged and skipped while the rest are
 * still watched.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.MonitoredDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IntellijFSObserver extends FSFolderObserver {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IntellijFSObserver.class);

  /**
   * Every 750 ms each directory is checked, but one that had an event within the last 250 ms is
   * left for a later pass.
   */
  private static final int SCANNING_DELAY_IN_MS = 750;
  private static final int WAIT_SINCE_MODIFIED_IN_MS = 250;

  private final List<MonitoredDirectory> directories = new ArrayList<MonitoredDirectory>();
  /**
   * Cleared by dispose to end the scanner loop; volatile so the scanner thread sees the change.
   */
  private volatile boolean run = true;

  public IntellijFSObserver(FSController controller, Configuration configuration) {
    super(controller, configuration, true);


    for (File dir : observedFolders) {
      try {
        MonitoredDirectory monitoredDirectory = new MonitoredDirectory(dir, this);
        directories.add(monitoredDirectory);
      } catch (Exception e) {
        log.error("Could not monitor dir " + dir, e);
      }
    }

    // Started last, after the directory list is complete, so the thread only reads that list.
    initChangeScanner();
  }

  private void initChangeScanner() {
    Thread scannerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (run) {
          for (MonitoredDirectory directory : directories) {
            triggerListeners(directory);
          }
          try {
            Thread.sleep(SCANNING_DELAY_IN_MS);
          } catch (InterruptedException e) {
            log.error(e);
            return;
          }
        }
      }
    });
    // Daemon, so the thread does not keep the JVM alive; an interrupt during sleep ends it.
    scannerThread.setDaemon(true);
    scannerThread.start();
  }

  protected void triggerListeners(MonitoredDirectory monitoredDirectory) {
    // Example: last event at 1000 ms and now 1200: 1000 + 250 > 1200, so skip; at 1300 the check
    // passes and the scan runs.
    if (monitoredDirectory.getLastModifiedTimestamp() + WAIT_SINCE_MODIFIED_IN_MS > System.currentTimeMillis()) {
      return;
    }

    List<ActionPair> changedFiles = monitoredDirectory.getChangedFiles();

    for (ActionPair actionPair : changedFiles) {
      fireListeners(actionPair.getFile(), actionPair.getOpType());
    }

  }

  @Override
  public void dispose() {
    // Listener firing stops first, the loop ends after its current sleep, then each directory
    // unregisters its listener.
    super.dispose();
    this.run = false;
    for (MonitoredDirectory directory : directories) {
      directory.dispose();
    }
  }

  public boolean isIgnored(File file) {
    // A name from either ignore set excludes the path, whether it is a file or a folder.
    return controller.isFileIgnorable(file) || controller.isFolderIgnorable(file);
  }
}
