/*
 * Runs remote synchronization through one current SyncOperation and one RemoteServer per URL
 * within it. A new operation is started when none exists or the last one has finished; that clears
 * the cached servers and RemoteServer executors. scheduleSync resolves a project's sync
 * configurations to servers, schedules the project on each, and attaches the listener once.
 */
package com.talnolio.jrebel.remoting;

import java.net.URI;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RemoteServers {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServers.class);

  private static final RemoteServers instance = new RemoteServers();

  private RemoteServers() {}

  public static RemoteServers getInstance() {
    return instance;
  }

  /**
   * Configurations with equal URLs share one RemoteServer; the map is emptied with each new
   * operation.
   */
  private final HashMap<URI, RemoteServer> servers = new HashMap<URI, RemoteServer>();
  private volatile SyncOperation syncOperation;

  public synchronized SyncOperation scheduleSync(@NotNull Project project, @Nullable SyncOperation.Listener listener) {
    return scheduleSync(project, listener, new SyncOperationSettings());
  }

  /**
   * The listener is attached at most once. If no valid server exists, it gets started and finished
   * right away, and any exception is logged.
   */
  public synchronized SyncOperation scheduleSync(@NotNull Project project, @Nullable SyncOperation.Listener listener, SyncOperationSettings settings) {
    SyncOperation syncOperation = getOrCreateSyncOperation(settings);
    boolean listenerAdded = false;

    int actions = project.getFilesForSync().size();

    consoleLog.debug("[Project " + project.getName() + "] Scheduling sync with " + actions + " actions");

    for (RemoteServerConfiguration config: project.getRemoteServersForSync()) {
      RemoteServer server = getServer(config);
      if (server != null) {
        if (!listenerAdded && listener != null) {
          syncOperation.addListener(listener);
          listenerAdded = true;
        }
        server.scheduleSync(project, syncOperation);
      } else {
        consoleLog.warn(project.getLoggingPrefix() + "Skipping synchronization to an invalid server configuration: " + config);
      }
    }

    // invoke the callback at least once, so we know the end result
    if (!listenerAdded && listener != null) {
      try {
        listener.started();
        listener.finished();
      } catch (Throwable e) {
        consoleLog.error(e);
      }
    }

    return syncOperation;
  }

  @Nullable
  private synchronized RemoteServer getServer(@NotNull RemoteServerConfiguration config) {
    RemoteServer server = servers.get(config.getUrl());
    if (server == null) {
      if (!config.isValid()) {
        return null;
      }
      server = new RemoteServer(config);
      servers.put(config.getUrl(), server);
      syncOperation.addServer(server);
    }
    return servers.get(config.getUrl());
  }

  /**
   * Settings take effect only when a new operation is created; a reused operation keeps its own
   * settings.
   */
  private synchronized SyncOperation getOrCreateSyncOperation(SyncOperationSettings settings) {
    if (syncOperation == null || syncOperation.hasFinished()) {
      consoleLog.debug("Starting new remote synchronization operation");
      syncOperation = new SyncOperation(settings);
      servers.clear();
      RemoteServer.clearExecutors();
    }
    return syncOperation;
  }
}
