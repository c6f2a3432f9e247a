/*
 * Sends a module's sync work to one RemoteServer per server URL, all sharing a single current
 * SyncOperation. scheduleSync first gets or starts that operation, then resolves each configured
 * server and schedules the module on it. Once the operation has finished, the next call starts a
 * new one and drops the cached servers and executors.
 */
package com.talnolio.jrebel.remoting;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

public class RemoteServers {
	private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RemoteServers.class);

	@NotNull
	private static final RemoteServers instance = new RemoteServers();

	@NotNull
	private final Map<URI, RemoteServer> servers = new ConcurrentHashMap<URI, RemoteServer>();
	@Nullable
	private volatile SyncOperation syncOperation;

	private RemoteServers() {}

	public static RemoteServers getInstance() {
		return instance;
	}

	public synchronized SyncOperation scheduleSync(@NotNull BaseRemoteModule ideModule, @Nullable SyncOperation.Listener listener) {
		return scheduleSync(ideModule, listener, new SyncOperationSettings());
	}

	public synchronized SyncOperation scheduleSync(@NotNull BaseRemoteModule ideModule, @Nullable SyncOperation.Listener listener, SyncOperationSettings settings) {
		// This must run before getServer, which registers newly created servers with the
		// syncOperation field.
		SyncOperation syncOperation = getOrCreateSyncOperation(settings);
		RemoteServer server;
		boolean hasAddedListener = false;
		consoleLog.debug("[Project " + ideModule.getName() + "] Scheduling sync with " + ideModule.getFilesForSync().size() + " actions");
		for (RemoteServerConfiguration remoteServer : ideModule.getRemoteServersForSync()) {
			server = getServer(remoteServer);
			if (server != null) {
				// The listener is attached only once, and only if at least one valid server
				// exists.
				if (!hasAddedListener && listener != null) {
					syncOperation.addListener(listener);
					hasAddedListener = true;
				}
				server.scheduleSync(ideModule, syncOperation);
			} else {
				consoleLog.warn(ideModule.getLoggingPrefix() + "Skipping synchronization to an invalid server configuration: " + remoteServer);
			}
		}

		// No valid server was found, so the listener is told directly that the sync started and
		// finished. Errors are logged so the operation is still returned.
		if (!hasAddedListener && listener != null) {
			// We have to call started() before doing finished()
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
		// Servers are keyed by URL, so configurations with equal URLs share one RemoteServer.
		// Invalid configurations are never cached and yield null.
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

	private synchronized SyncOperation getOrCreateSyncOperation(SyncOperationSettings settings) {
		if ((syncOperation == null) || syncOperation.hasFinished()) {
			consoleLog.debug("Starting new remote synchronization operation");
			syncOperation = new SyncOperation(settings);
			// Clearing forces each new operation to create fresh servers registered with it.
			servers.clear();
			RemoteServer.clearExecutors();
		}
		return syncOperation;
	}
}
