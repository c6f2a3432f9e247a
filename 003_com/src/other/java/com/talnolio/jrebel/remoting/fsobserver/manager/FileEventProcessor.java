/*
 * Turns filesystem events into batched synchronizations of a remoting module to its remote
 * servers. scheduleWatchInit must run first: it builds the folder observer off the calling thread
 * and routes each reported ActionPair into the current ActionList. A daemon thread flushes that
 * list once events go quiet while sync on build is on, and fireListener flushes it at once. A
 * flush checks the project, configuration, license and servers, then queues matching files (or a
 * full collection when nothing was recorded) and passes them to scheduleSync. Each ActionList
 * flushes at most once; later events get a fresh one.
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

/**
 * Subclasses supply the project lookup and the threading hooks; this class owns the observer and
 * the batching.
 */
public abstract class FileEventProcessor extends FSController {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileEventProcessor.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(FileEventProcessor.class);
  /**
   * Static, so the no-license notification appears once across all processors, while the console
   * warning repeats on every blocked flush.
   */
  private static final AtomicBoolean hasShownNoLicenseNotification = new AtomicBoolean(false);

  private final AtomicBoolean disposed = new AtomicBoolean(false);

  /**
   * Assigned inside the async task of scheduleWatchInit, so it stays null until that task runs;
   * dispose logs a warning in that case.
   */
  private FSFolderObserver folderObserver;

  /**
   * Current batch, replaced by getOrCreateActionList once it is flushed or disposed.
   */
  private ActionList actionList;

  @Nullable
  protected abstract BaseRemoteModule getRemotingProject();

  protected abstract String getProjectName();

  protected abstract File getProjectRoot();

  protected abstract void runAsync(String name, Runnable task);

  protected abstract void scheduleSync(String message, BaseRemoteModule module, SyncOperationSettings operationSettings);

  protected abstract void executeInUI(Runnable task);

  /**
   * Read again on each 200 ms poll of the batching thread, so a change applies to a waiting batch
   * without restarting it.
   */
  protected abstract boolean isSyncOnBuild();

  public void scheduleWatchInit() {
    final BaseRemoteModule remotingProject = getRemotingProject();
    if (remotingProject == null) {
      // The new Throwable only gives the log a stack trace of the caller; nothing is thrown.
      log.error("Cannot monitor project " + getProjectName() + " because remoting project is null", new Throwable());
      return;
    }

    final Configuration configuration = remotingProject.getConf();

    if (configuration == null) {
      log.error("Cannot schedule FS monitor because configuration is null. Have you generated rebel.xml and rebel-remote.xml?",
                new Throwable());
      return;
    }

    log.debug("Scheduling FS monitor for {}", getProjectName());
    // Runs through runAsync, so this method returns before any events are watched.
    runAsync("Initializing filesystem listener for " + getProjectName(),
             new Runnable() {
               public void run() {
                 try {
                   folderObserver = new IntellijFSObserver(FileEventProcessor.this, configuration);

                   folderObserver.addFSEventListener(new FSEventListener() {
                     public void onFSEvent(FSFolderObserver observer, ActionPair actionPair) {
                       log.debug("Got action {}", actionPair);

                       // Each event goes to whichever batch is current when it arrives, so the
                       // first event after a flush starts a new batch and thread.
                       getOrCreateActionList().addAction(actionPair);
                     }
                   });
                 }
                 catch (Exception e) {
                   log.error(e);
                   throw new RuntimeException(e);
                 }

                 log.debug("Completed initializing FS monitor for {}", getProjectName());
               }
             });
  }

  /**
   * Synchronized on the processor so two callers cannot create two batches; a new batch's thread
   * is started before it is returned.
   */
  private synchronized ActionList getOrCreateActionList() {
    if (actionList == null || actionList.isDisposed.get()) {
      actionList = new ActionList(new ActionListListener() {
        public void done(List<ActionPair> changes, boolean isSyncOnBuild, boolean isManualSync) {
          final BaseRemoteModule remotingProject = getRemotingProject();
          if (remotingProject == null) {
            log.warn("Couldn't get remote project for {}", getProjectName());
            return;
          }

          if (remotingProject.getConf() == null) {
            log.warn("Project config is missing, '{}'", getProjectName());
            return;
          }

          // Checked before the server list, so without a license no server notification is shown.
          if (!Watcher.hasValidLicense()) {
            final boolean isAlreadyShown = hasShownNoLicenseNotification.getAndSet(true);
            if (!isAlreadyShown) {
              remotingProject.getContext().getNotifier().showNoLicenseError();
            }
            consoleLog.warn("Cannot synchronize - no valid license found.");
            return;
          }

          if (remotingProject.getRemoteServersForSync().isEmpty()) {
            showInvalidServerConfNotification(remotingProject);
            return;
          }

          // Empty on a manual sync with nothing recorded, or when a batch created without events
          // flushes; the module then gathers its files itself.
          if (changes.isEmpty()) {
            remotingProject.collectFilesForSync();
          }
          else {
            for (ActionPair actionPair : changes) {
              addRebelFile(actionPair, remotingProject);
            }
          }

          SyncOperationSettings operationSettings = new SyncOperationSettings().setManualSync(isManualSync).setSyncOnBuild(isSyncOnBuild);
          scheduleSync("Synchronizing " + remotingProject.getName() + " to remote servers", remotingProject, operationSettings);
        }

        private void showInvalidServerConfNotification(BaseRemoteModule remotingProject) {
          // With instance servers present and the selection set to INSTANCE, the notice says none
          // is activated; otherwise it says none is configured.
          final boolean haveInstanceServers =
                                           !remotingProject.getContext().getConfigurations().getInstanceServers().isEmpty();
          final boolean isExplicitSelection =
                                            remotingProject
                                                           .getContext()
                                                           .getConfigurations()
                                                           .getServerSelection(remotingProject.getIdeModule())
                                                           .equals(RemoteServerConfigurations.ServerSelection.INSTANCE);

          final Runnable runnable;
          if (haveInstanceServers && isExplicitSelection) {
            runnable = new Runnable() {
              public void run() {
                consoleLog.error("No remote servers activated for project: " + getProjectName());
                remotingProject.getContext().getNotifier().showNoRemoteServersActivatedNotification();
              }
            };
          }
          else {
            runnable = new Runnable() {
              public void run() {
                consoleLog.error("No remote servers configured for project: " + getProjectName());
                remotingProject.getContext().getNotifier().showNoRemoteServersConfiguredNotification();
              }
            };
          }

          // Notifications go through executeInUI because done runs on the batching thread or on
          // the caller of fireListener.
          executeInUI(runnable);
        }
      }, getProjectName());

      actionList.start();
    }

    return actionList;
  }

  private void addRebelFile(ActionPair actionPair, BaseRemoteModule remotingProject) {
    // The event's Dir was captured when the observer was built; its current version is looked up
    // by absolute path so later edits to rebel.xml apply.
    Dir actionDir = actionPair.getSrc();
    Dir realDir = null;

    // No break, so if several directories share the path the last one listed wins.
    for (Dir dir : remotingProject.getConf().getDirectories()) {
      if (dir.getAbsolutePath().equals(actionDir.getAbsolutePath())) {
        if (!dir.equals(actionDir)) {
          //old and new dirs have the same path, but are not equal
          log.debug("Dir was updated in rebel.xml since file listeners build. old: {}, new: {}", actionDir, dir);
        }

        realDir = dir;
      }
    }

    if (realDir == null) {
      log.warn("Dir {} hasn't been found in latest rebel.xml, consider its resources as not managed: {}",
               actionDir.getAbsolutePath(), actionDir);
      return;
    }

    String remotePath = realDir.calculateRemotePath(actionPair.getFile());

    // Files whose computed remote path fails the directory's pattern are skipped without a log
    // entry.
    if (realDir.matchesPattern(remotePath)) {
      FileSource fileSource = new FileSource(actionPair.getFile());
      remotingProject.addFilesForSync(new RebelFile(fileSource, remotePath, realDir), actionPair.getOpType());
    }
  }

  private static interface ActionListListener {
    void done(List<ActionPair> changes, boolean syncOnBuild, boolean isManual);
  }

  /**
   * Collects file actions and hands them to the listener once: either when sync on build is enabled
   * and no new events arrived for a short while, or when a manual sync is requested.
   */
  private class ActionList {
    /**
     * Stays 0 until an event arrives, so with sync on build a batch that got nothing flushes right
     * after its first second.
     */
    private volatile long lastEventTime = 0;
    private final List<ActionPair> changes = new ArrayList<ActionPair>();
    private final AtomicBoolean isDisposed = new AtomicBoolean(false);
    private final ActionListListener listener;
    private final Thread thread;

    ActionList(ActionListListener listener, String projectName) {
      this.listener = listener;

      Runnable runnable = new Runnable() {
        @SuppressWarnings("CallToThreadDumpStack")
        public void run() {
          try {
            Thread.sleep(1000L);
            // Waits one second, then polls every 200 ms until sync on build is on and 200 ms have
            // passed since the last event. Example: events at 0, 900 and 1100 ms; at 1000, 900+200
            // > 1000 so it sleeps; at 1200, 1300 > 1200 so it sleeps; at 1400 it flushes. With
            // sync on build off it leaves only when disposed.
            while (!isSyncOnBuild() || lastEventTime + 200 > System.currentTimeMillis()) {
              // If the loop condition already fails this check is skipped, but syncChanges still
              // refuses a disposed batch.
              if (isDisposed.get()) {
                return;
              }
              Thread.sleep(200L);
            }
          }
          catch (InterruptedException e) {
            log.error(e);
            // The interrupt flag is restored and the batch still flushes rather than losing its
            // changes.
            Thread.currentThread().interrupt();
          }

          syncChanges(false);
        }
      };

      thread = new Thread(runnable, "rebel-fs-actionlist-" + projectName);
      // Daemon, so a waiting batch does not keep the JVM alive.
      thread.setDaemon(true);
    }

    private void start() {
      thread.start();
    }

    void addAction(ActionPair changedFile) {
      synchronized (changes) {
        // The disposed check and the add share the lock with syncChanges, so an action either
        // lands in the snapshot or is forwarded.
        if (!isDisposed.get()) {
          lastEventTime = System.currentTimeMillis();
          changes.add(changedFile);
          return;
        }
      }
      // Outside the lock: an already flushed batch forwards the action to a fresh one.
      getOrCreateActionList().addAction(changedFile);
    }

    private void syncChanges(boolean isManual) {
      final List<ActionPair> snapshot;
      synchronized (changes) {
        // The first flush marks the batch disposed; any later flush, or one after dispose, returns
        // here.
        if (isDisposed.getAndSet(true)) {
          return;
        }
        snapshot = new ArrayList<ActionPair>(changes);
      }
      // Runs outside the lock on a copy, so new events can reach a new batch while the listener
      // works.
      listener.done(snapshot, isSyncOnBuild(), isManual);
    }
  }

  public void dispose() {
    if (disposed.compareAndSet(false, true)) {
      log.debug("Dispose processor: '{}'", getProjectName());

      // Creates a batch if none exists only to mark it disposed; its thread then exits without
      // flushing.
      final ActionList actionList = getOrCreateActionList();
      actionList.isDisposed.set(true);
      if (folderObserver != null) {
        log.debug("Disposing folder observer " + folderObserver);
        folderObserver.dispose();
      }
      else {
        log.warn("Detected null folder observer for " + getProjectName());
      }
    }
  }

  public void fireListener() {
    // Flushes the current batch now as a manual sync and retires it.
    getOrCreateActionList().syncChanges(true);
  }
}
