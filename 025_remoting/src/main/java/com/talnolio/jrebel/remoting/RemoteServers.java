/*
 * Schedules remote synchronization of a module and folds calls into one shared SyncOperation until
 * that operation finishes. Each call takes a work count on the operation, adds the target servers,
 * hands the module to each accepted server, then releases the count.
 */
package com.talnolio.jrebel.remoting;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RemoteServers {
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServers.class);

  private volatile SyncOperation syncOperation;

  public SyncOperation scheduleSync(@NotNull BaseRemoteModule module, @Nullable SyncOperation.Listener listener) {
    return scheduleSync(module, listener, new SyncOperationSettings());
  }

  public SyncOperation scheduleSync(@NotNull BaseRemoteModule module,  @Nullable SyncOperation.Listener listener, SyncOperationSettings syncSettings) {
    boolean notifyAboutFinish = false;
    consoleLog.debug("[Project " + module.getName() + "] Scheduling sync with " + module.getFilesForSync().size() + " actions");
    SyncOperation res = getOrCreateSyncOperation(module, syncSettings);
    try {
      // Servers given in the settings take priority; an empty list falls back to the module's own
      // sync targets.
      for (RemoteServerConfiguration rsc : (syncSettings.getServers().isEmpty() ? module.getRemoteServersForSync() : syncSettings.getServers())) {
        RemoteServer server = res.addServer(rsc);
        if (server != null) {
          // The listener is attached at most once per call, and only after a server has been
          // accepted.
          if (!notifyAboutFinish && listener != null) {
            res.addListener(listener);
            notifyAboutFinish = true;
          }
          server.scheduleSync(module, res);
        } else {
          consoleLog.warn(module.getLoggingPrefix() + "Skipping synchronization to an invalid server configuration: " + rsc);
        }
      }
    } finally {
      // Releases the count taken in getOrCreateSyncOperation, even if scheduling throws.
      res.decrementWork();
    }
    // With no valid server the listener still gets a finish callback, with empty lists and zero.
    // Any failure inside it is logged, not thrown.
    if (!notifyAboutFinish && listener != null) {
      try {
        listener.finishedTransactions(Collections.emptyList(), Collections.emptyList(), 0L);
      } catch (Throwable t) {
        consoleLog.error(t);
      }
    }
    return res;
  }

  private synchronized SyncOperation getOrCreateSyncOperation(BaseRemoteModule module, SyncOperationSettings syncSettings) {
    // A running operation is reused, so the syncSettings passed by later calls are not applied to
    // it.
    if (syncOperation == null || syncOperation.hasFinished()) {
      consoleLog.debug("Starting new remote synchronization operation");
      syncOperation = new SyncOperation(module, syncSettings);
      RemoteServer.clearExecutors();
    }
    syncOperation.incrementWork();
    return syncOperation;
  }
}
