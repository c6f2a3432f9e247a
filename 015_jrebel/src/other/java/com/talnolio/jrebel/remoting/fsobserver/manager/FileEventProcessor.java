/*
 * Collects file-system change events for one project and turns each burst of them into a single
 * remote sync. scheduleWatchInit builds a folder observer off the calling thread, and each
 * reported ActionPair goes into the current ActionList. A background thread drains that list once
 * events have been quiet for the polling interval, or fireListener drains it at once. Each
 * ActionList fires its listener at most once, and getOrCreateActionList replaces it on the next
 * use. The listener checks the project, its configuration, the license and the server list, then
 * queues the changed files or asks for a full scan, and passes the project to scheduleSync.
 */
package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.RemotingNotifier;

/**
 * This class implements module fs watcher.
 */
public abstract class FileEventProcessor extends FSController {
  private final static Log log = JRebelClientAdapter.getInstance().getLogger(FileEventProcessor.class);
  private final static ConsoleLog consoleLog = ConsoleLog.getInstance(FileEventProcessor.class);

  // The no-license notification is shown only once.
  private static final AtomicBoolean hasShownNoLicenseNotification = new AtomicBoolean(false);

  // Whether processor has been disposed or not.
  private final AtomicBoolean disposed = new AtomicBoolean(false);
  // Watches fs events.
  private FSFolderObserver folderObserver;
  // Group of actions along with maximum latency.
  private ActionList actionList;

  @Nullable
  protected abstract BaseRemoteModule getRemotingProject();

  protected abstract String getProjectName();

  protected abstract File getProjectRoot();

  /**
   * The observer is built inside runAsync, done hands its project to scheduleSync after queuing
   * files, and server notifications go through executeInUI.
   */
  protected abstract void runAsync(String message, Runnable runnable);

  protected abstract void scheduleSync(String msg, BaseRemoteModule module, SyncOperationSettings settings);

  protected abstract void executeInUI(Runnable runnable);

  /**
   * Read on every poll of the ActionList thread and again when the list fires, so changing it
   * affects lists that are already running.
   */
  protected abstract boolean isSyncOnBuild();

  /**
   * Watch file system for changes. {@link ActionList} does the magic of collecting changes in interval of 200ms
   * and then it runs sync after ~200ms interval when no activity has been detected.
   */
  public void scheduleWatchInit() {
    // Both checks run on the calling thread; if either fails nothing is scheduled, so
    // folderObserver stays null and dispose only logs a warning.
    final BaseRemoteModule remotingProject = getRemotingProject();
    if (remotingProject == null) {
      log.error("Cannot monitor project " + getProjectName() + " because remoting project is null", new Throwable());
      return;
    }

    final Configuration configuration = remotingProject.getConf();
    if (configuration == null) {
      log.error("Cannot schedule FS monitor because configuration is null. Have you generated rebel.xml and rebel-remote.xml?", new Throwable());
      return;
    }

    log.debug("Scheduling FS monitor for {}", getProjectName());

    runAsync("Initializing filesystem listener for " + getProjectName(), new Runnable() {
      @Override
      public void run() {
        try {
          // Assigned from the async task, so a dispose that runs before this task finishes sees
          // null here.
          folderObserver = new IntellijFSObserver(FileEventProcessor.this, configuration);
          folderObserver.addFSEventListener(new FSEventListener() {
            @Override
            public void onFSEvent(FSFolderObserver observer, ActionPair actionPair) {
              log.debug("Got action {}", actionPair);
              // Each event stamps lastEventTime and so restarts the quiet-period wait; a list that
              // has already fired is replaced before the event is added.
              getOrCreateActionList().addAction(actionPair);
            }
          });
        } catch (Exception e) {
          log.error(e);
          // Rethrown so the failure surfaces from the runAsync task; the completion debug line
          // below is then skipped.
          throw new RuntimeException(e);
        }

        log.debug("Completed initializing FS monitor for {}", getProjectName());
      }
    });
  }

  /**
   * Synchronized so the event thread, fireListener and dispose share one live list; isDisposed is
   * set when a list fires, so every sync leads to a fresh list and thread.
   */
  private synchronized ActionList getOrCreateActionList() {
    if (actionList == null || actionList.isDisposed.get()) {
      actionList = new ActionList(new ActionListListener() {
        public void done(List<ActionPair> changes, final boolean syncOnBuild, final boolean manualSync) {
          final BaseRemoteModule remotingProject = getRemotingProject();
          if (remotingProject == null) {
            log.warn("Couldn't get remote project for {}", getProjectName());
            return;
          }

          if (remotingProject.getConf() == null) {
            log.warn("Project config is missing, '{}'", getProjectName());
            return;
          }

          // The flag is static, so the notification appears once across all processors while the
          // console warning repeats; the collected changes are dropped.
          if (!Watcher.hasValidLicense()) {
            if (!hasShownNoLicenseNotification.getAndSet(true)) {
              RemotingNotifier.showNoLicenseError();
            }
            consoleLog.warn("Cannot synchronize - no valid license found.");
            return;
          }

          if (remotingProject.getRemoteServersForSync().isEmpty()) {
            showInvalidServerConfNotification(remotingProject);
            return;
          }

          // An empty list, for example from fireListener on a freshly created ActionList, triggers
          // a full scan instead of incremental adds.
          if (changes.isEmpty()) {
            // Full scan
            remotingProject.collectFilesForSync();
          } else {
            for (ActionPair change : changes) {
              addRebelFile(change, remotingProject);
            }
          }

          // manualSync is true only when fireListener triggered the list.
          final SyncOperationSettings settings = new SyncOperationSettings()
              .setManualSync(manualSync)
              .setSyncOnBuild(syncOnBuild);

          scheduleSync("Synchronizing " + remotingProject.getName() + " to remote servers", remotingProject, settings);
        }

        private void showInvalidServerConfNotification(BaseRemoteModule remotingProject) {
          final Runnable r;
          // The activation message is chosen only when instance servers exist and this module's
          // selection is INSTANCE; every other case, including no servers at all, is reported as
          // not configured.
          final boolean hasServers = !RemoteServerConfigurations.getInstance().getInstanceServers().isEmpty();
          final boolean isInstance = RemoteServerConfigurations.getInstance().getServerSelection(remotingProject.getIdeModule()).equals(RemoteServerConfigurations.ServerSelection.INSTANCE);
          if (hasServers && isInstance) {
            r = new Runnable() {
              public void run() {
                consoleLog.error("No remote servers activated for project: " + getProjectName());
                RemotingNotifier.showNoRemoteServersActivatedNotification();
              }
            };
          } else {
            r = new Runnable() {
              public void run() {
                consoleLog.error("No remote servers configured for project: " + getProjectName());
                RemotingNotifier.showNoRemoteServersConfiguredNotification();
              }
            };
          }

          // done runs on the ActionList thread or on the fireListener caller, so the notification
          // is handed to executeInUI.
          executeInUI(r);
        }
      }, getProjectName());

      actionList.start();
    }
    return actionList;
  }

  private void addRebelFile(ActionPair change, BaseRemoteModule remotingProject) {
    RebelFile rebelFile;
    // Pair with latest dir configuration so that remotingProject.collectFilesForSync() works fine.
    // Configuration might have modified in the meantime because 
    // between building FS listeners and processing changes there might
    // have been conf generation and refresh events.
    final Dir src = change.getSrc();
    Dir dirWithUpToDateConf = null;
    // The loop has no break, so when several directories share an absolute path, the last one in
    // the configuration wins.
    for (Dir dir : remotingProject.getConf().getDirectories()) {
      if (dir.getAbsolutePath().equals(src.getAbsolutePath()) ) {
        if (!dir.equals(src)) {
          log.debug("Dir was updated in rebel.xml since file listeners build. old: {}, new: {}", src, dir);
        }
        dirWithUpToDateConf = dir;
      }
    }

    // A directory removed from the configuration since the observer was built has no match, and
    // its change is dropped rather than synced with stale settings.
    if (dirWithUpToDateConf == null) {
      log.warn("Dir {} hasn't been found in latest rebel.xml, consider its resources as not managed: {}", src.getAbsolutePath(), src);
      return;
    }

    String remotePath = dirWithUpToDateConf.calculateRemotePath(change.getFile());
    // Files whose remote path fails the directory's pattern check are skipped without a log entry.
    if (dirWithUpToDateConf.matchesPattern(remotePath)) {
      FileSource fs = new FileSource(change.getFile());
      rebelFile = new RebelFile(fs, remotePath, dirWithUpToDateConf);
      remotingProject.addFilesForSync(rebelFile, change.getOpType());
    }
  }

  public void dispose() {
    // compareAndSet lets only the first call run the teardown.
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose processor: '{}'", getProjectName());
      // Marking the list disposed ends its polling thread at the next check and turns syncChanges
      // into a no-op, so pending changes are discarded; if no list existed, one is created and
      // retired at once.
      getOrCreateActionList().isDisposed.set(true);
      if (folderObserver != null) {
        log.debug("Disposing folder observer " + folderObserver);
        folderObserver.dispose();
      } else {
        log.warn("Detected null folder observer for " + getProjectName());
      }
    }
  }

  /**
   * Fire fs change listener immediately for the whole working set.
   */
  public void fireListener() {
    // Fires immediately, skipping the one-second start delay and the quiet period.
    getOrCreateActionList().syncChanges(true);
  }


  /**
   * List of fs change actions.
   */
  private class ActionList {
    /**
     * Written by the observer's event thread and read by the polling thread, hence volatile.
     */
    private volatile long lastEventTime = 0;
    /**
     * Passed to the listener as is; it is never cleared, because the list is retired after firing.
     */
    private final List<ActionPair> changes = new ArrayList<ActionPair>();
    /**
     * Doubles as the already-fired flag, since syncChanges sets it.
     */
    private final AtomicBoolean isDisposed = new AtomicBoolean(false);
    private final ActionListListener listener;

    // Poll interval and required quiet period in milliseconds.
    private final static long maxLatency = 200;

    private final Thread thread;

    /**
     * The thread is only created here; getOrCreateActionList starts it after assigning the field.
     */
    ActionList(final ActionListListener listener, String projectName) {
      this.listener = listener;
      Runnable r = new Runnable() {
        public void run() {
          try {
            // Observer will wait 1 second before syncing changes.
            Thread.sleep(1000);
            // Waiting for no activity for maxLatency before syncing.
            // Automatic sync happens only if sync on build is enabled.
            while (!isSyncOnBuild() || ((lastEventTime + maxLatency) > System.currentTimeMillis())) {
              // When sync-on-build is off the loop condition stays true, so disposal is the only
              // exit and no automatic sync happens.
              if (isDisposed.get()) {
                return;
              }
              // With lastEventTime 1000, a check at 1100 sees 1200 > 1100 and sleeps; the check at
              // 1300 sees 1200 < 1300 and exits, so the sync lands 200 to 400 ms after the last
              // event.
              Thread.sleep(maxLatency);
            }
          } catch (InterruptedException e) {
            log.error(e);
            // The interrupt flag is restored, then control falls through to syncChanges(false), so
            // an interrupt triggers a sync unless the list is already disposed.
            Thread.currentThread().interrupt();
          }
          syncChanges(false);
        }
      };

      thread = new Thread(r, "rebel-fs-actionlist-" + projectName);
      // A daemon thread does not keep the JVM running at shutdown.
      thread.setDaemon(true);
    }

    private void start() {
      thread.start();
    }

    void addAction(ActionPair ap) {
      lastEventTime = System.currentTimeMillis();
      changes.add(ap);
    }

    private void syncChanges(boolean manualSync) {
      // getAndSet lets only the first of the manual or automatic triggers call the listener; the
      // later one finds the flag set and does nothing.
      if (!isDisposed.getAndSet(true)) {
        listener.done(changes, isSyncOnBuild(), manualSync);
      }
    }
  }

  private interface ActionListListener {
    void done(List<ActionPair> actionPairs, boolean syncOnBuild, boolean manualSync);
  }
}
