/*
 * Polling observer: for each configured Dir it builds a MonitoredDirectory, logging and skipping
 * any that fail. It then starts a daemon thread that, with a 750 ms pause between passes, asks
 * each directory for its changed files and fires them to listeners. A directory is read only once
 * 250 ms have passed since its last modification, so bursts of writes are reported together.
 * dispose stops the loop, disposes each directory and interrupts the thread if it is still alive;
 * isIgnored answers through the FSController's file and folder rules.
 */
package com.talnolio.jrebel.remoting.fsobserver.impl.intellij;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.dirty.MonitoredDirectory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IntellijFSObserver extends FSFolderObserver {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IntellijFSObserver.class);

  private static final int SCANNING_DELAY_IN_MS = 750;
  private static final int WAIT_SINCE_MODIFIED_IN_MS = 250;

  private final List<MonitoredDirectory> directories = new ArrayList<MonitoredDirectory>();
  /**
   * Volatile so that the scanner thread sees dispose clearing it without locking.
   */
  private volatile boolean run = true;
  private final Thread changeScanner;

  public IntellijFSObserver(@NotNull FSController controller, @NotNull Configuration conf) {
    super(controller, conf, true);
    for (Dir observedFolder : observedFolders) {
      try {
        directories.add(new MonitoredDirectory(observedFolder, this));
      } catch (Exception ex) {
        log.error("Could not monitor dir " + observedFolder, ex);
      }
    }
    changeScanner = initChangeScanner();
  }

  private Thread initChangeScanner() {
    Thread returnedThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (run) {
          for (MonitoredDirectory directory : directories) {
            triggerListeners(directory);
          }

          try {
            Thread.sleep(SCANNING_DELAY_IN_MS);
          } catch (InterruptedException e) {
            // An interrupt sent by dispose is expected, so it is logged only while run is still
            // true.
            if (run) {
              log.error(e);
            }
            Thread.currentThread().interrupt();
          }
        }
      }
    }, "rebel-fs-change-scanner");
    // A daemon thread does not keep the JVM alive on its own.
    returnedThread.setDaemon(true);
    returnedThread.start();
    return returnedThread;
  }

  protected void triggerListeners(MonitoredDirectory directory) {
    // Example: last modified at t=1000. A pass at t=1200 skips because 1250 > 1200; a pass at
    // t=1250 or later collects the changes.
    if (directory.getLastModifiedTimestamp() + WAIT_SINCE_MODIFIED_IN_MS > System.currentTimeMillis()) {
      return;
    }

    for (ActionPair changedFile : directory.getChangedFiles()) {
      fireListeners(changedFile);
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    run = false;
    for (MonitoredDirectory directory : directories) {
      directory.dispose();
    }
    if (changeScanner.isAlive()) {
      log.debug("Thread not dead, will interrupt");
      changeScanner.interrupt();
    }
  }

  public boolean isIgnored(File file) {
    return controller.isFileIgnorable(file) || controller.isFolderIgnorable(file);
  }
}
