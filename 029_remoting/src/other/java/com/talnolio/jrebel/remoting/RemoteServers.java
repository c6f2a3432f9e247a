package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.log.Logger;

import java.net.URI;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents all the remote servers.
 */
public class RemoteServers {
  
  private static final Logger log = Logger.getInstance();

  /** The instance of this class. */
  private static final RemoteServers instance = new RemoteServers();

  /** The remote servers added. */
  private final HashMap<URI, RemoteServer> servers = new HashMap<URI, RemoteServer>();

  private volatile SyncOperation syncOperation = new SyncOperation();

  private RemoteServers() {}

  public static RemoteServers getInstance() {
    return instance;
  }

  /**
   * Registers the project to be synchronized to all available remote servers.
   * 
   * @param project the project to be synchronized to the remote servers
   * @param listener an optional listener to get sync events
   */
  public synchronized SyncOperation scheduleSync(@NotNull Project project, @Nullable SyncOperation.Listener listener) {
    // Fetched first, so a finished operation is replaced and the server cache cleared before any
    // lookup below.
    SyncOperation syncOp = getOrCreateSyncOperation();
    boolean listenerAdded = false;
    for (RemoteServerConfiguration configuration : project.getRemoteServersForSync()) {
      RemoteServer server = getServer(configuration);
      if (server != null) {
        // The listener joins the operation at most once, and only when at least one valid server
        // exists.
        if (!listenerAdded && listener != null) {
          syncOp.addListener(listener);
          listenerAdded = true;
        }
        server.scheduleSync(project, syncOp);
      } else {
        log.warn(project.getLoggingPrefix() + "Skipping synchronization to an invalid server configuration: " + configuration);
      }
    }

    // No valid server took the sync, so the listener still gets a started and finished pair. Its
    // exceptions are logged, not thrown.
    if (!listenerAdded && listener != null) {
      try {
        listener.started();
        listener.finished();
      } catch (Throwable e) {
        log.error(e);
      }
    }

    return syncOp;
  }

  /**
   * Finds the appropriate {@link RemoteServer} by URL for given project configuration.
   * 
   * @param configuration the project configuration instance.
   * @return the appropriate {@link RemoteServer} instance or <code>null</code> if no valid server
   *         configuration is available
   */
  @Nullable
  private synchronized RemoteServer getServer(@NotNull RemoteServerConfiguration configuration) {
    // Servers are cached by URL. A second configuration with the same URL reuses the server built
    // from the first. Invalid ones are never cached and are rechecked each call.
    if (servers.get(configuration.getUrl()) == null) {
      // Special handling for invalid servers
      if (!configuration.isValid()) {
        return null;
      }
      
      RemoteServer newServer = new RemoteServer(configuration);
      servers.put(configuration.getUrl(), newServer);
      syncOperation.addServer(newServer);
    }
    return servers.get(configuration.getUrl());
  }

  private synchronized SyncOperation getOrCreateSyncOperation() {
    // The cache lives only as long as one operation. After it finishes, servers are rebuilt from
    // current configurations.
    if (syncOperation.hasFinished()) {
      log.debug("Starting new remote synchronization operation");
      syncOperation = new SyncOperation();
      servers.clear();
      RemoteServer.clearExecutors();
    }
    return syncOperation;
  }
}
