/*
 * Runs one sync session between a local module and a remote server. begin opens a server
 * transaction and, when the server asks for it, queues a full resync from the server's file list.
 * File actions are queued in two maps keyed by remote path, and upload sends removals, then
 * changes, either as size-limited batches or as per-file requests on a thread pool. commit or
 * rollback then closes the session. New hashes wait in pendingHashes and reach the project's
 * per-URL hash cache only after a successful commit, listeners are told of each stage, and
 * synchronize() runs the whole sequence and stores any failure instead of throwing it.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.RemotePathKey;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;
import com.talnolio.jrebel.remoting.requests.RemotingResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * AutoCloseable so try-with-resources releases the RemotingClient built in the constructor; close
 * does nothing else.
 */
public class Transaction implements AutoCloseable {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(Transaction.class);
	private static ConsoleLog consoleLog = ConsoleLog.getInstance(Transaction.class);

	/**
	 * Compared with the size of the whole list being batched, not of one batch: above it, batches
	 * are logged as counts per source directory instead of one line per file.
	 */
	private static final int MAX_FILES_TO_LOG = 10;
	/**
	 * Fixed pool size for per-file uploads, so at most five upload requests run at once.
	 */
	private static final int NR_THREADS = 5;
	/**
	 * Static and shared by all transactions, so each synchronize run and each batch gets a
	 * distinct number in its log prefix.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger();
	/**
	 * Server transaction id, assigned in begin and required to be non-empty there; null before
	 * begin.
	 */
	private String id;

	private final BaseRemoteModule project;
	private final boolean hasValidLicense;
	// Deleted and changed/added files are kept apart so that removals are
	// uploaded before changes. Both are keyed by remote path so that an
	// outdated action for the same file can be dropped in favour of a newer one.
	private final Map<RemotePathKey, RebelAction> changedFileMap = new HashMap<RemotePathKey, RebelAction>();
	private final Map<RemotePathKey, RebelAction> removedFileMap = new HashMap<RemotePathKey, RebelAction>();
	/**
	 * Source path to hash, written into the project's hash cache only in commit; rollback or a
	 * failed commit leaves the cache without these entries.
	 */
	private final Map<String, String> pendingHashes = new HashMap<String, String>();
	/**
	 * Parsed from the begin response; only the "batch" entry is read here, where it selects batch
	 * upload in uploadList.
	 */
	private volatile Set<String> serverFeatures = Collections.emptySet();
	private volatile String serverJRebelVersion;
	private CancellationTrigger cancellationTrigger;
	private final Set<EventListener> listeners = new HashSet<EventListener>();
	/**
	 * Set by synchronize when any step throws; stays null on success.
	 */
	private volatile Throwable failureException;
	private final RemotingClient remotingClient;
	private final RemoteServerConfiguration remoteServer;
	private final boolean deleteFilesOnSync;
	/**
	 * Starts true and is only ever set false, by notifyUploadFailure, so one failed upload makes
	 * every later per-file list upload of this transaction report failure.
	 */
	private final AtomicBoolean listUploadSucceeded = new AtomicBoolean(true);
	/**
	 * Read from configuration once per transaction, default true; batching also needs the server
	 * to advertise "batch".
	 */
	private boolean batchUploadEnabled = RebelConf.getBooleanOrDefault("rebel.ide.batch_enabled", true);

	/**
	 * The project is assigned before the server check, but an IllegalArgumentException still
	 * leaves no usable transaction when the server or its URL is missing.
	 */
	public Transaction(BaseRemoteModule project, final RemoteServerConfiguration remoteServer, boolean hasValidLicense) {
		this.project = project;
		this.hasValidLicense = hasValidLicense;
		if (remoteServer == null || remoteServer.getUrl() == null) {
			throw new IllegalArgumentException("Cannot begin transaction - no remote server configured");
		}
		this.remoteServer = remoteServer;
		this.remotingClient = new RemotingClient(this);

		// Timing listener: the whole-transaction time starts at transactionStarting and the upload
		// time at transactionUploadBegins; it logs only when finished reports success.
		addListener(new BaseEventListener() {
			private long uploadBeginTime;
			private long beginTime;

			@Override
			public void transactionStarting() {
				beginTime = System.currentTimeMillis();
			}

			@Override
			public void transactionUploadBegins(Transaction transaction) {
				uploadBeginTime = System.currentTimeMillis();
			}

			@Override
			public void finished(boolean success) {
				if (success) {
					consoleLog.info(getLoggingPrefix() + "Upload succeeded in " + (System.currentTimeMillis() - uploadBeginTime) + " ms. Transaction took " + (System.currentTimeMillis() - beginTime) + " ms.");
				}
			}
		});

		// Refreshes the remote stats cache after both commit and rollback, since both call
		// finished.
		addListener(new BaseEventListener() {

			@Override
			public void finished(boolean success) {
				project.getContext().getMetrics().updateRemoteStatsCache(remoteServer);
			}

		});

		// Read once: when false, delete actions are neither queued nor removed from the hash
		// cache.
		deleteFilesOnSync = project.getDeleteFilesOnSync();
	}

	public String getId() {
		return id;
	}

	public BaseRemoteModule getProject() {
		return project;
	}

	public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
		this.cancellationTrigger = cancellationTrigger;
	}

	/**
	 * Listeners live in a HashSet, so adding the same instance twice has no effect and
	 * notification order is not defined.
	 */
	public final void addListener(EventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns the live set, not a copy, so callers can change who is notified.
	 */
	public Set<EventListener> getEventListeners() {
		return listeners;
	}

	/**
	 * The deployment id is stored on the project per server URL, so one project can hold a
	 * different id for each server.
	 */
	public String getDeploymentId() {
		return getProject().getDeploymentId(getUrl());
	}

	public void setDeploymentId(String deploymentId) {
		getProject().setDeploymentId(deploymentId, getUrl());
	}

	public RemoteServerConfiguration getRemoteServer() {
		return remoteServer;
	}

	public boolean isBatchUploadEnabled() {
		return batchUploadEnabled;
	}

	public void setBatchUploadEnabled(boolean batchUploadEnabled) {
		this.batchUploadEnabled = batchUploadEnabled;
	}

	@Nullable
	public Throwable getException() {
		return failureException;
	}

	public boolean hasException() {
		return failureException != null;
	}

	/**
	 * Null both when there is no failure and when the failure is not a RemotingException.
	 */
	@Nullable
	public RemotingException.ErrorCode getErrorCode() {
		Throwable t = getException();
		if (t != null && t instanceof RemotingException) {
			return ((RemotingException) t).getErrorCode();
		}
		return null;
	}

	/**
	 * Listeners hear transactionStarting before the server is contacted. Features and server
	 * version are stored before the result is checked, so they are kept even when begin fails. On
	 * a RemotingException the server status is cleared, then the exception is rethrown.
	 */
	public void begin() {
		try {
			URI uri = getUrl();
			if (uri == null) {
				throw new RemotingException(RemotingException.ErrorCode.INVALID_URL);
			}
			for (EventListener listener : listeners) {
				listener.transactionStarting();
			}

			consoleLog.info(getLoggingPrefix() + "Connecting to server to sync project");
			consoleLog.debug("session: " + getProject().getSessionId());
			RemotingResponse response = remotingClient.beginTransaction();
			String result = response.getRebelResponse();
			serverFeatures = parseFeatures(response);
			serverJRebelVersion = response.getServerVersion();
			// Only "OK" and "SYNC_NEEDED" continue; a duplicate deployment id, a missing licence
			// and disabled encryption get their own messages, and any other result is logged and
			// mapped by RemotingException.fromServerResponse.
			if (!"SYNC_NEEDED".equals(result) && !"OK".equals(result)) {
				if ("ERR_DUPLICATE_DEPLOYMENT_ID".equals(result)) {
					consoleLog.error(getLoggingPrefix() + "Error: Multiple deployments on remote server have identical remote module IDs. Top-level module IDs should not match! Set module IDs to unique values by editing rebel-remote.xml in the IDE, then redeploy the module.");
					throw new RemotingException(RemotingException.ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, response.getServerVersion());
				} else if ("ERROR".equals(result) && "No valid license.".equals(response.getResponseMessage())) {
					consoleLog.error(getLoggingPrefix() + "Error: No valid license on IDE (client) side. Activate and try again.");
					throw new RemotingException(RemotingException.ErrorCode.ERR_NO_VALID_LICENSE, response.getServerVersion());
				} else if ("ERR_ENCRYPTION_NOT_ENABLED".equals(result)) {
					throw RemotingException.fromServerResponse(result, response.getResponseMessage(), response.getServerVersion());
				} else {
					// For example, a null message with result "X" is logged as "<null>[X]".
					String msg = response.getResponseMessage();
					if (msg == null) {
						msg = "<null>";
					}
					msg += (result == null ? "[<null>]" : "[" + result + "]");
					log.error(getLoggingPrefix() + "Server responded with an error: " + msg);
					throw RemotingException.fromServerResponse(result, response.getResponseMessage(), response.getServerVersion());
				}
			}

			// A transaction id is required for "OK" as well as "SYNC_NEEDED".
			id = response.getTransactionId();
			if (id == null || id.length() == 0) {
				consoleLog.error("Error: remote server did not return a transactionId");
				throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_TRANSACTION_ID);
			}

			consoleLog.debug("transactionId: " + id);
			// A full resync is queued before the status is set and before listeners get
			// transactionStarted, so a failed resync counts as a failed begin.
			if ("SYNC_NEEDED".equals(result)) {
				consoleLog.info(getLoggingPrefix() + "Project requires full synchronization");
				synchronize(response);
			}
			RemoteServerStatus.setStatus(getProject().getContext(), remoteServer, serverJRebelVersion);
			for (EventListener listener : listeners) {
				listener.transactionStarted();
			}

		} catch (final RemotingException e) {
			RemoteServerStatus.setStatus(getProject().getContext(), remoteServer, null);
			log.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Splits the header on commas without trimming, so "batch,zip" gives {"batch","zip"} but
	 * "batch, zip" gives {"batch"," zip"}; a missing or blank header gives an empty set.
	 */
	private Set<String> parseFeatures(RemotingResponse response) {
		String features = response.getHeader("x-rebel-features");
		if (features != null && !features.trim().isEmpty()) {
			return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(features.split(","))));
		}
		return Collections.emptySet();
	}

	/**
	 * The fixed order is begin, queue the project's pending actions, upload, then commit if every
	 * upload succeeded or roll back if not. Any Throwable from any step is caught and stored
	 * through setException. Unknown hash or id errors are logged at info level without a stack
	 * trace; all others are logged with one.
	 */
	public void synchronize() {
		ConsoleLog.setLogPrefix("[tr_" + instanceCounter.incrementAndGet() + "] ");
		try {
			begin();
			addFileActionsToTransaction();
			if (upload()) {
				commit();
			} else {
				rollback();
			}
		} catch (final Throwable t) {
			boolean printed = false;
			if (t instanceof RemotingException) {
				RemotingException.ErrorCode errorCode = ((RemotingException) t).getErrorCode();
				if (RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_HASH.equals(errorCode) || RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_ID.equals(errorCode)) { // Avoid printing stack traces for most common hash mismatch errors
					consoleLog.info(getLoggingPrefix() + t.getMessage());
					printed = true;
				}
			}
			if (!printed) {
				consoleLog.error(getLoggingPrefix() + "Synchronization failed! " + t.getMessage(), t);
			}
			setException(t);
		}
	}

	void setException(Throwable t) {
		failureException = t;
	}

	/**
	 * Each project action goes through addFile(RebelFile, OpType), so duplicate handling and the
	 * hash check apply to it.
	 */
	protected void addFileActionsToTransaction() {
		for (BaseRemoteModule.FileAction fileAction : project.getFilesForSync()) {
			addFile(fileAction.src, fileAction.opType);
		}
	}

	/**
	 * Requires a deploymentId in the response and stores it before building actions. For each
	 * non-delete action, the cached hash is moved out of the cache into pendingHashes, so during
	 * this transaction the cache no longer holds it and the value is written back on commit. These
	 * actions call addFile(RebelAction) directly, so the hash comparison is skipped for them.
	 */
	protected void synchronize(RemotingResponse response) {
		for (EventListener listener : listeners) {
			listener.synchronizationStarting();
		}
		String newDeploymentId = response.getDeploymentId();
		if (newDeploymentId == null || newDeploymentId.length() == 0) {
			consoleLog.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
			throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
		}

		setDeploymentId(newDeploymentId);
		logUsedDirectories();

		Map<String, String> hashCache = project.getHashCache(getUrl());
		for (RebelAction action : Synchronizer.synchronizeList(this, response.getResponseContent())) {
			if (action.opType != OpType.fileDeleted) { // cached once committed
				String key = action.rebelFile.getSource().getPath();
				pendingHashes.put(key, hashCache.remove(key));
			}
			addFile(action);
		}
		for (EventListener listener : listeners) {
			listener.synchronizationFinished();
		}
	}

	private void logUsedDirectories() {
		Configuration conf = project.getConf();
		logDirPaths(conf.getClassPaths());
		for (Link link : conf.getWebPaths()) {
			logDirPaths(link.dirs);
		}
	}

	private void logDirPaths(List<Dir> dirs) {
		for (Dir dir : dirs) {
			consoleLog.info("{}Using directory '{}' for uploading", getLoggingPrefix(), dir.getAbsolutePath());
		}
	}

	public URI getUrl() {
		return remoteServer.getUrl();
	}

	/**
	 * Returns true when the file should not be queued. A fileAdded whose key has only a queued
	 * delete drops that delete and returns false, so the add replaces it. A non-delete whose key
	 * has a queued change drops the old change and returns false when project.compare rates the
	 * new file higher. Every other case with the key already present returns true, so, for
	 * example, a delete never displaces a queued change.
	 */
	private boolean isAlreadyInList(RebelFile file, OpType opType) {
		RemotePathKey key = file.getRemotePathKey();
		if (removedFileMap.containsKey(key) || changedFileMap.containsKey(key)) {
			consoleLog.debug("File is already in sync list {}", file);
			if (opType == OpType.fileAdded && !changedFileMap.containsKey(key) && removedFileMap.containsKey(key)) {
				// a file re-added after its deletion was queued: drop the pending delete
				consoleLog.debug("removing 'delete' event");
				removedFileMap.remove(key);
				return false;
			} else if (opType != OpType.fileDeleted && changedFileMap.containsKey(key)) {
				RebelAction action = changedFileMap.get(key);
				if (project.compare(file, action.rebelFile) > 0) {
					consoleLog.debug("removing 'modified' event");
					changedFileMap.remove(key);
					return false;
				}
			}
			return true;
		}

		return false;
	}

	public RemotingResponse uploadFile(RebelAction action) throws IOException {
		return remotingClient.uploadFile(action);
	}

	public RemotingResponse uploadBatch(byte[] batch) {
		return remotingClient.uploadBatch(batch);
	}

	/**
	 * For non-deletes the hash decides: null means NOT_CHANGED, and a hash equal to the cached one
	 * also means NOT_CHANGED. For example, cached "a1" against a file hash of "a1" is skipped,
	 * while "b2" is recorded in pendingHashes and queued. For deletes with deleteFilesOnSync, the
	 * cache entry is removed at once, not at commit.
	 */
	AddFileResult addFile(RebelFile file, OpType opType) {
		if (isAlreadyInList(file, opType)) {
			return AddFileResult.ALREADY_IN_TRANSACTION;
		}

		Map<String, String> hashCache = project.getHashCache(getUrl());

		String key = file.getSource().getPath();
		if (opType != OpType.fileDeleted) {
			String fileHash = file.getSource().getHash();
			if (fileHash == null) { // the file may have been deleted in the meantime
				consoleLog.debug("Detected null hash for file " + file);
				return AddFileResult.NOT_CHANGED;
			}
			String cached = hashCache.get(key);
			if (fileHash.equals(cached)) {
				consoleLog.debug("File is not modified, skipping upload: " + file);
				return AddFileResult.NOT_CHANGED;
			} else {
				consoleLog.debug(String.format("File hashes differ: fileHash=%s cached=%s %s", fileHash, cached, file));
				pendingHashes.put(key, fileHash);
			}
		} else if (deleteFilesOnSync) {
			consoleLog.debug(String.format("File '%s' deleted, removing hash from hashcache", key));
			hashCache.remove(key);
		}

		addFile(new RebelAction(file, opType));

		return AddFileResult.OK;
	}

	/**
	 * A linear search of the queued actions using RebelAction equality; a null action counts as
	 * not present.
	 */
	private boolean isFileAlreadyPresent(final RebelAction action, final Collection<RebelAction> actions) {
		return action != null && actions.contains(action);
	}

	/**
	 * A missing source is an error except for deletes. A queued action with the same key is
	 * replaced unless an equal action is already queued. With deleteFilesOnSync off, deletes are
	 * silently dropped, yet listeners still get fileAdded, as they do for rejected duplicates.
	 */
	private void addFile(final RebelAction action) {
		final RemotePathKey key = action.rebelFile.getRemotePathKey();
		if (action.rebelFile.getSource() == null && action.opType != OpType.fileDeleted) {
			consoleLog.error(getLoggingPrefix() + "Error: missing Source");
			throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION);
		}
		if (action.opType == OpType.fileDeleted) {
			if (deleteFilesOnSync) {
				if (!isFileAlreadyPresent(action, removedFileMap.values())) {
					removedFileMap.put(key, action);
				} else {
					consoleLog.debug("Rejected duplicated action to a removed file [" + action + ']');
				}
			}
		} else {
			if (!isFileAlreadyPresent(action, changedFileMap.values())) {
				changedFileMap.put(key, action);
			} else {
				consoleLog.debug("Rejected duplicated action to a modified file [" + action + ']');
			}
		}
		for (EventListener listener : listeners) {
			listener.fileAdded(action);
		}
	}

	/**
	 * Only a RemotingException is caught, and it is logged but not stored through setException;
	 * InterruptedException still propagates.
	 */
	public void uploadAndCommit() throws InterruptedException {
		try {
			if (upload()) {
				commit();
			} else {
				rollback();
			}
		} catch (RemotingException e) {
			consoleLog.error(getLoggingPrefix() + e.getMessage(), e);
		}
	}

	/**
	 * Removals go first. The non-short-circuit &= means the changed list is still uploaded when
	 * the removed list fails, and the result is true only if both succeed.
	 */
	protected boolean upload() throws InterruptedException {
		for (EventListener listener : listeners) {
			listener.transactionUploadBegins(this);
		}

		boolean allFinished;

		consoleLog.debug("Uploading {} removed files to {}", removedFileMap.size(), getUrl());
		allFinished = uploadList(removedFileMap.values());

		consoleLog.debug("Uploading {} changed files to {}", changedFileMap.size(), getUrl());
		allFinished &= uploadList(changedFileMap.values());

		return allFinished;
	}

	/**
	 * An empty list returns true without any request.
	 */
	private boolean uploadList(Collection<RebelAction> actions) throws InterruptedException {
		if (actions.size() == 0) {
			return true;
		}

		if (serverFeatures.contains("batch") && isBatchUploadEnabled()) {
			return uploadFilesAsBatches(actions);
		}

		return uploadFilesWithSeparateRequests(actions);
	}

	/**
	 * Each action is bound to this transaction and run on the pool, so the result is whatever
	 * listUploadSucceeded holds once all have ended. The pool is polled every second and
	 * cancellation is checked between polls; on abort, running tasks are interrupted, tasks not
	 * yet started are counted and skipped, and the method returns false.
	 */
	private boolean uploadFilesWithSeparateRequests(Collection<RebelAction> actions) throws InterruptedException {
		ExecutorService pool = Executors.newFixedThreadPool(NR_THREADS);

		for (RebelAction a : actions) {
			a.transaction = this;
			pool.execute(a);
		}

		pool.shutdown();
		while (true) {
			pool.awaitTermination(1, TimeUnit.SECONDS); //we do not need the awaited status value
			if (pool.isTerminated()) {
				return listUploadSucceeded.get();
			}
			if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
				List<Runnable> notStarted = pool.shutdownNow();
				consoleLog.warn("Number of skipped files due to cancel request: " + notStarted.size());
				return false;
			}
		}
	}

	/**
	 * The callback runs once per completed batch. Cancellation or a non-OK response throws, and
	 * the catch reports the batch's files as failed and rethrows, so batched stops and no later
	 * batch is sent. Earlier batches have already been reported as uploaded.
	 */
	private boolean uploadFilesAsBatches(Collection<RebelAction> actions) {
		return batched(actions, (byte[] bytes, Collection<RebelAction> files) -> {
			if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
				throw new RuntimeException("sync aborted");
			}

			try {
				ConsoleLog.setLogPrefix("[upload_" + instanceCounter.incrementAndGet() + "] ");

				for (EventListener listener : getEventListeners()) {
					for (RebelAction action : files) {
						listener.fileUploadStarting(action);
					}
				}

				if (actions.size() > MAX_FILES_TO_LOG) {
					Map<Pair<String, Boolean>, Integer> batchStats = calculateBatchUploadStatistics(files);
					for (Pair<String, Boolean> key : batchStats.keySet()) {
						Integer count = batchStats.get(key);
						String path = key.getLeft();
						// Picks the singular word when the count is 1.
						String resource = count == 1 ? "resource" : "resources";
						boolean deleted = key.getRight();

						if (deleted) {
							consoleLog.info(getLoggingPrefix() + "Batch deleting {} remote {}", count, resource);
						} else {
							consoleLog.info(getLoggingPrefix() + "Batch uploading {} {} from '{}'", count, resource, path);
						}
					}
				} else {
					for (RebelAction action : files) {
						if (action.opType == OpType.fileDeleted) {
							consoleLog.info(getLoggingPrefix() + "Batch deleting remote resource '{}'",
									action.rebelFile.getRemotePath());
						} else {
							consoleLog.info(getLoggingPrefix() + "Batch uploading resource '{}' as '{}'",
									action.rebelFile.getSource().getPath(),
									action.rebelFile.getRemotePath());
						}
					}
				}

				consoleLog.info(getLoggingPrefix() + "Starting batch upload, size " + bytes.length);

				RemotingResponse remotingResponse = uploadBatch(bytes);
				if (!remotingResponse.getRebelResponse().equals("OK")) {
					consoleLog.error("Failed to upload: Response code != OK; Response is " + remotingResponse.getResponseMessage());

					throw new RemotingException(RemotingException.ErrorCode.ERR_UPLOAD_FAILED);
				}

				for (EventListener listener : getEventListeners()) {
					for (RebelAction action : files) {
						listener.fileUploaded(action, true);
					}
				}
			} catch (Throwable t) {
				for (EventListener listener : getEventListeners()) {
					for (RebelAction action : files) {
						listener.fileUploaded(action, false);
					}
				}

				throw t;
			}
		});
	}

	/**
	 * Groups actions by (source directory, is delete), in the order first seen. The directory is
	 * the first classpath dir whose absolute path prefixes the source path, falling back to web
	 * dirs; no match or a null source gives "". For example, three changed files under /p/classes
	 * and one delete with a null source give {(/p/classes,false)=3, ("",true)=1}.
	 */
	private Map<Pair<String, Boolean>, Integer> calculateBatchUploadStatistics(Collection<RebelAction> files) {
		Map<Pair<String, Boolean>, Integer> batchStats = new LinkedHashMap<>();

		for (RebelAction action : files) {
			String dirName = "";

			if (action.rebelFile.getSource() != null) {
				Optional<Dir> source = getProject()
						.getConf()
						.getClassPaths()
						.stream()
						.filter(p -> action.rebelFile.getSource().getPath().startsWith(p.getAbsolutePath()))
						.findFirst();

				if (source.isPresent()) {
					dirName = source.get().getAbsolutePath();
				} else {
					Optional<Dir> webSource = getProject()
							.getConf()
							.getWebPaths()
							.stream()
							.flatMap(link -> link.dirs.stream())
							.filter(p -> action.rebelFile.getSource().getPath().startsWith(p.getAbsolutePath()))
							.findFirst();

					if (webSource.isPresent()) {
						dirName = webSource.get().getAbsolutePath();
					}
				}
			}

			Pair<String, Boolean> key = Pair.of(dirName, action.opType == OpType.fileDeleted);
			Integer count = batchStats.get(key);
			// Increments the boxed count, so the second file in a group stores 2.
			batchStats.put(key, count == null ? 1 : ++count);
		}

		return batchStats;
	}

	/**
	 * Each action's data is read before the capacity check. When the current batch cannot take it,
	 * that batch is sent and a fresh one is started with this item, and a final partial batch is
	 * sent after the loop. Any Throwable, including a read error, marks the transaction failed and
	 * returns false.
	 */
	private boolean batched(Collection<RebelAction> actions, BatchUploader uploader) {
		try {
			BatchWriter batchWriter = new BatchWriter();

			for (RebelAction action : actions) {
				byte[] data = action.read();
				if (!batchWriter.hasCapacityFor(data)) {
					uploader.upload(batchWriter.complete(), batchWriter.items);
					batchWriter = new BatchWriter();
				}

				batchWriter.add(action, data);
			}

			if (!batchWriter.items.isEmpty()) {
				uploader.upload(batchWriter.complete(), batchWriter.items);
			}

			return true;
		} catch (Throwable t) {
			notifyUploadFailure();
			consoleLog.error(getLoggingPrefix() + "Error uploading resource", t);

			return false;
		}
	}

	/**
	 * A non-OK response throws ERR_COMMIT_FAILED before the hash cache is touched, so the uploaded
	 * hashes are not cached. On success, pendingHashes are merged first, then each listener gets
	 * commited and finished(true).
	 */
	protected void commit() {
		for (EventListener listener : listeners) {
			listener.commitStarting();
		}

		consoleLog.debug("Committing transaction");
		RemotingResponse remotingResponse = remotingClient.commitTransaction();
		if (!remotingResponse.getRebelResponse().equals("OK")) {
			consoleLog.error(getLoggingPrefix() + "Failed to commit: " + remotingResponse.getResponseMessage());
			throw new RemotingException(RemotingException.ErrorCode.ERR_COMMIT_FAILED);
		}
		project.getHashCache(getUrl()).putAll(pendingHashes);

		for (EventListener listener : listeners) {
			listener.commited(true);
			listener.finished(true);
		}
	}

	/**
	 * Pending hashes are not written to the cache here. An empty response message is replaced by
	 * the result code. On failure the exception is thrown before listeners get rolledBack or
	 * finished.
	 */
	protected void rollback() {
		for (EventListener listener : listeners) {
			listener.rollbackStarting();
		}

		consoleLog.warn(getLoggingPrefix() + "Rolling back transaction");
		RemotingResponse res = remotingClient.rollbackTransaction();
		String result = res.getRebelResponse();
		if (!result.equals("OK")) {
			String message = res.getResponseMessage();
			if (message == null || message.length() == 0) {
				message = result;
			}

			consoleLog.error(getLoggingPrefix() + "Rollback failed: " + message);
			throw new RemotingException(RemotingException.ErrorCode.ERR_ROLLBACK_FAILED);
		}

		for (EventListener listener : listeners) {
			listener.rolledBack(true);
			listener.finished(false);
		}
	}

	@Override
	public void close() {
		remotingClient.close();
	}

	protected int getRemovedFilesSize() {
		return removedFileMap.size();
	}

	protected int getChangedFilesSize() {
		return changedFileMap.size();
	}

	/**
	 * Returns a new list with changes before removals, the reverse of upload order.
	 */
	public List<RebelAction> getChanges() {
		List<RebelAction> changes = new ArrayList<>();
		changes.addAll(changedFileMap.values());
		changes.addAll(removedFileMap.values());

		return changes;
	}

	/**
	 * For a project "web" on server "dev" this gives "[Project web, server dev] ".
	 */
	public final String getLoggingPrefix() {
		return String.format("[Project %s, server %s] ", getProject().getName(), getRemoteServer().getNameOrUrl());
	}

	/**
	 * Public so each upload can report its own failure; the flag is never reset.
	 */
	public void notifyUploadFailure() {
		listUploadSucceeded.set(false);
	}

	public boolean hasValidLicense() {
		return hasValidLicense;
	}

	public String getServerJRebelVersion() {
		return serverJRebelVersion;
	}

	/* for tests */
	@TestOnly
	static ConsoleLog getConsoleLog() {
		return consoleLog;
	}

	/* for tests */
	@TestOnly
	static void setConsoleLog(ConsoleLog logger) {
		Transaction.consoleLog = logger;
	}

	/**
	 * Lets tests choose batch or per-file upload without calling begin.
	 */
	@TestOnly
	void setServerFeatures(Set<String> features) {
		serverFeatures = features;
	}

	/**
	 * Receives the completed batch bytes and the actions inside them; any exception thrown here
	 * ends the batching and turns into a false upload result.
	 */
	interface BatchUploader {
		void upload(byte[] batch, Collection<RebelAction> items) throws Exception;
	}
}
