/*
 * Collects file-system change events for one project and turns them into batched syncs to remote
 * servers. scheduleWatchInit checks the project and its configuration, then builds a folder
 * observer via runAsync, and that observer's listener appends each event to the current
 * ActionList. Each ActionList owns a daemon thread that waits one second, then waits until
 * isSyncOnBuild() is true and events have been quiet for 200 ms. It then hands a snapshot of the
 * batch to its listener, which checks license and server setup and schedules the sync. A list
 * syncs only once, so the next event or fireListener call starts a fresh one, and the processor's
 * monitor guards the observer, the current list and the disposed flag.
 */
package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.BaseRemoteModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class FileEventProcessor extends FSController {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileEventProcessor.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(FileEventProcessor.class);

  /**
   * Static, so the missing-license notification appears at most once across all processors in the
   * JVM, while the console warning repeats on every blocked sync.
   */
  private static final AtomicBoolean hasShownNoLicenseNotification = new AtomicBoolean(false);

  /**
   * Set by dispose under the processor lock; the async init reads it under the same lock, so no
   * observer is built after disposal.
   */
  private volatile boolean disposed = false;

  /**
   * Written by the async init task and read by dispose.
   */
  private FSFolderObserver folderObserver;
  /**
   * Current batch; getOrCreateActionList replaces it once it has synced or been disposed.
   */
  private ActionList actionList;

  // all hooks
  @Nullable
  protected abstract BaseRemoteModule getRemotingProject();

  protected abstract String getProjectName();

  protected abstract File getProjectRoot();

  /**
   * Used only to build the folder observer off the caller's thread.
   */
  protected abstract void runAsync(String name, Runnable runnable);

  protected abstract void scheduleSync(String taskName, BaseRemoteModule remotingProject, SyncOperationSettings settings);

  protected abstract void executeInUI(Runnable runnable);

  /**
   * Polled by each ActionList thread: while it returns false, batched changes are held back.
   */
  protected abstract boolean isSyncOnBuild();
  // ---

  public void onActionListChanged(@NotNull List<ActionPair> actions) {
  }

  /**
   * With no project or no configuration this only logs an error, and no observer is created.
   */
  public void scheduleWatchInit() {

    final BaseRemoteModule remotingProject = getRemotingProject();

    if (remotingProject == null) {
      log.error("Cannot monitor project " + getProjectName()
                        + " because remoting project is null", new Throwable()
      );
      return;
    }

    final Configuration configuration = remotingProject.getConf();
    if (configuration == null) {
      log.error("Cannot schedule FS monitor because configuration is null. Have you generated rebel.xml"
                        + " and rebel-remote.xml?", new Throwable());
      return;
    }

    log.debug("Scheduling FS monitor for {}", getProjectName());

    runAsync("Initializing filesystem listener for " + getProjectName(), new Runnable() {
      @Override
      public void run() {
        try {
          // Because dispose flips the flag under this same lock, it either runs first and prevents
          // the observer, or runs after and finds it to dispose.
          synchronized (FileEventProcessor.this) {
            if (!disposed) {
              folderObserver = new IntellijFSObserver(FileEventProcessor.this, configuration);
              folderObserver.addFSEventListener(new FSEventListener() {
                @Override
                public void onFSEvent(FSFolderObserver source, ActionPair actionPair) {
                  log.debug("Got action {}", actionPair);
                  synchronized (FileEventProcessor.this) {
                    // Events carry no servers, so an empty list is passed; when the list is reused
                    // this also resets servers that fireListener had set.
                    getOrCreateActionList(Collections.<RemoteServerConfiguration>emptyList()).addAction(actionPair);
                  }
                }
              });
            }
          }
        } catch (Exception e) {
          log.error(e);
          // Rethrown so runAsync sees the failure; the completion debug line is then skipped.
          throw new RuntimeException(e);
        }
        log.debug("Completed initializing FS monitor for {}", getProjectName());
      }
    });
  }

  @NotNull
  public synchronized List<ActionPair> getActionListPendingChanges() {
    // No list, or one that has already delivered its batch, means nothing is pending.
    if (actionList == null || actionList.isDisposed.get()) {
      return Collections.emptyList();
    }
    // This is the ActionList's own list, not a snapshot.
    List<ActionPair> changes = actionList.getChanges();
    return changes;
  }

  private synchronized ActionList getOrCreateActionList(List<RemoteServerConfiguration> servers) {
    log.debug("getOrCreateActionList, servers size=" + servers.size());
    // A disposed list has already delivered its batch, because syncChanges sets the flag, so later
    // events need a new one.
    if (actionList == null || actionList.isDisposed.get()) {


      actionList = new ActionList(new ActionListListener() {
        List<RemoteServerConfiguration> listenerServers = null;
        @Override
        public void setServers(List<RemoteServerConfiguration> servers) {
          listenerServers = servers;
        }

        @Override
        public void done(List<ActionPair> changes, boolean syncOnBuild, boolean manualSync) {

          final BaseRemoteModule remotingProject = getRemotingProject();

          if (remotingProject == null) {
            log.warn("Couldn't get remote project for {}", getProjectName());
            return;
          }

          if (remotingProject.getConf() == null) {
            log.warn("Project config is missing, '{}'", getProjectName());
            return;
          }

          if (!Watcher.getInstance().hasValidLicense()) {
            // only show at the first time
            if (!hasShownNoLicenseNotification.getAndSet(true)) {
              remotingProject.getContext().getNotifier().showNoLicenseError();
            }

            consoleLog.warn("Cannot synchronize - no valid license found.");
            return;
          }

          // Servers passed through fireListener count as well as those the project selects; the
          // user is told only when both are empty.
          if (remotingProject.getRemoteServersForSync().isEmpty() && listenerServers.isEmpty()) {
            showInvalidServerConfNotification(remotingProject);
            return;
          }

          // An empty batch, such as a manual sync with no pending events, makes the project
          // collect its files itself.
          if (changes.isEmpty()) {
            remotingProject.collectFilesForSync();
          } else {
            for (ActionPair actionPair : changes) {
              addRebelFile(actionPair, remotingProject);
            }
          }

          SyncOperationSettings syncOperationSettings = new SyncOperationSettings()
                  .setManualSync(manualSync)
                  .setSyncOnBuild(syncOnBuild);

          syncOperationSettings.getServers().addAll(listenerServers);

          remotingProject.getContext().setSyncOperationSettings(syncOperationSettings);
          scheduleSync("Synchronizing " + remotingProject.getName() + " to remote servers", remotingProject, syncOperationSettings);
        }

        private void showInvalidServerConfNotification(final BaseRemoteModule remotingProject) {
          // create correct runnable
          Runnable runnable;
          // The "not activated" message is chosen only when instance servers exist and the
          // module's selection is INSTANCE; any other case reports that no servers are configured.
          boolean isSingleInstance = !remotingProject.getContext().getConfigurations().getInstanceServers().isEmpty();
          boolean activatedInstance = remotingProject.getContext().getConfigurations().getServerSelection(remotingProject.getIdeModule())
                  .equals(RemoteServerConfigurations.ServerSelection.INSTANCE);

          if (isSingleInstance && activatedInstance) {
            runnable = new Runnable() {
              @Override
              public void run() {
                consoleLog.error("No remote servers activated for project: " + getProjectName());
                remotingProject.getContext().getNotifier().showNoRemoteServersActivatedNotification();
              }
            };
          } else {
            runnable = new Runnable() {
              @Override
              public void run() {
                consoleLog.error("No remote servers configured for project: " + getProjectName());
                remotingProject.getContext().getNotifier().showNoRemoteServersConfiguredNotification();
              }
            };
          }

          executeInUI(runnable);
        }
      }, getProjectName());
      // Servers are set before start, so done never reads the listener's initial null list.
      actionList.listener.setServers(servers);
      actionList.start();
    }
    else {
      log.debug("reusing existing ActionList");
      actionList.listener.setServers(servers);
    }
    return actionList;
  }

  /**
   * Matches the event's directory to the entry with the same absolute path in the current
   * configuration; the loop does not stop early, so the last match wins. Files whose remote path
   * fails that entry's pattern are skipped.
   */
  private void addRebelFile(ActionPair actionPair, BaseRemoteModule remotingProject) {
    Dir dir = actionPair.getSrc();
    Dir matchedDir = null;
    for (Dir d : remotingProject.getConf().getDirectories()) {
      if (d.getAbsolutePath().equals(dir.getAbsolutePath())) {
        // got match - check if modified
        if (!d.equals(dir)) {
          log.debug("Dir was updated in rebel.xml since file listeners build. old: {}, new: {}", dir, d);
        }
        matchedDir = d;
      }
    }
    if (matchedDir == null) {
      log.warn("Dir {} hasn't been found in latest rebel.xml, consider its resources as not managed: {}", dir.getAbsolutePath(), dir);
      return;
    }
    File file = actionPair.getFile();
    String path = matchedDir.calculateRemotePath(file);
    if (!matchedDir.matchesPattern(path)) {
      return;
    }
    FileSource fileSource = new FileSource(file);
    RebelFile rebelFile = new RebelFile(fileSource, path, matchedDir);
    remotingProject.addFilesForSync(rebelFile, actionPair.getOpType());
  }

   public void dispose() {
    // Only the first call cleans up: the flag flips under the lock, while the cleanup runs outside
    // it.
    boolean wasNotDisposed;
    synchronized (this) {
      wasNotDisposed = !disposed;
      disposed = true;
    }
    if (wasNotDisposed) {
      log.debug("Dispose processor: '{}'", getProjectName());
      if (actionList != null) {
        actionList.dispose();
      }
      if (folderObserver != null) {
        log.debug("Disposing folder observer " + folderObserver);
        folderObserver.dispose();
      } else {
        // Reached when dispose comes before the async init has built the observer, or when init
        // never ran.
        log.warn("Detected null folder observer for " + getProjectName());
      }
    }
  }

  public void fireListener(List<RemoteServerConfiguration> servers) {
    // Manual sync: if no live list exists, one is created and started, then synced at once, and
    // its thread later finds it disposed and does nothing.
    getOrCreateActionList(servers).syncChanges(true);
  }

  private interface ActionListListener {
    void done(List<ActionPair> changes, boolean syncOnBuild, boolean manualSync);
    void setServers(List<RemoteServerConfiguration> servers);
  }

  private class ActionList {

    private volatile long lastEventTime = 0;
    private final List<ActionPair> changes = new ArrayList<ActionPair>();
    private final AtomicBoolean isDisposed = new AtomicBoolean(false);
    private final ActionListListener listener;
    private final Thread thread;

    ActionList(final ActionListListener listener, String projectName) {
      this.listener = listener;
      Runnable r = new Runnable() {
        @Override
        public void run() {
          try {
            // Example: with the last event at 1000 ms and the clock at 1150 ms, 1200 > 1150, so
            // the loop sleeps again; at 1250 ms it exits if isSyncOnBuild() is true.
            Thread.sleep(1000);
            // wait until sync on build is enabled and no event arrived in the last 200 ms
            while (!isSyncOnBuild() || ActionList.this.lastEventTime + 200 > System.currentTimeMillis()) {
              if (ActionList.this.isDisposed.get()) {
                return;
              }
              Thread.sleep(200);
            }
          } catch (InterruptedException e) {
            // expected
            if (!ActionList.this.isDisposed.get()) {
              log.error(e);
            }
            // Restores the interrupt flag; syncChanges below still runs but returns at once if
            // dispose already set isDisposed.
            Thread.currentThread().interrupt();
          }
          syncChanges(false);
        }
      };
      thread = new Thread(r, "rebel-fs-actionlist-" + projectName);
      thread.setDaemon(true);
    }

    private void start() {
      thread.start();
    }

    private void dispose() {
      isDisposed.set(true);
      if (thread.isAlive()) {
        log.debug("ActionList thread not dead, will interrupt");
        thread.interrupt();
      }
    }

    void addAction(ActionPair actionPair) {
      // Callers hold the processor lock, which syncChanges also takes, so an event lands either in
      // the snapshot or in a new list.
      lastEventTime = System.currentTimeMillis();
      changes.add(actionPair);
      onActionListChanged(changes);
    }

    private void syncChanges(boolean manualSync) {
      List<ActionPair> snapshot;
      synchronized (FileEventProcessor.this) {
        // getAndSet makes delivery one-shot: whichever comes first, the timer thread or
        // fireListener, sends the batch.
        if (isDisposed.getAndSet(true)) {
          return;
        }
        snapshot = new ArrayList<ActionPair>(changes);
      }
      // done runs outside the lock, so the sync checks and scheduling don't block new events.
      listener.done(snapshot, isSyncOnBuild(), manualSync);
    }

    @NotNull
    List<ActionPair> getChanges() {
      return changes;
    }
  }



}
