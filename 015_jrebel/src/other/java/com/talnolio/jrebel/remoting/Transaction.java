/*
 * Runs one synchronization round between a local project and a remote server. begin() opens the
 * transaction and gets its id. When the server answers SYNC_NEEDED, it also merges the server's
 * file list into the pending actions. addFileActionsToTransaction() then adds the project's local
 * changes. upload() sends the removed actions and then the changed ones through thread pools, and
 * commit() or rollback() closes the round depending on the result. Pending actions live in two
 * maps keyed by remote path. An upload failure is reported through notifyUploadFailure() and kept
 * in a shared flag. Registered listeners are notified at each stage, in the order the stages run.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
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
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class Transaction {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(Transaction.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(Transaction.class);

    /**
     * Size of the fixed pool created on each uploadList call, so at most five uploads from one
     * list run at the same time.
     */
    private static final int NR_THREADS = 5;

    /**
     * Shared by all instances and incremented once per synchronize() call, giving console prefixes
     * such as "[tr_1] " and then "[tr_2] ".
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger();

    /**
     * Stays null until begin() receives an OK or SYNC_NEEDED answer that carries a non-empty
     * transaction id.
     */
    private String id;

    private BaseRemoteModule project;

    /**
     * Keyed by remote path, so each path holds at most one pending modify/add action. Deletes are
     * kept apart in removedFileMap. Both are plain HashMaps that are filled before upload starts.
     */
    private final Map<RemotePathKey, RebelAction> changedFileMap;
    private final Map<RemotePathKey, RebelAction> removedFileMap;
    private CancellationTrigger cancellationTrigger;

    private final Set<EventListener> listeners = new HashSet<EventListener>();

    /**
     * Written by synchronize() when it catches a failure. It is volatile so that a thread polling
     * getException or hasException sees the latest value.
     */
    private volatile Throwable failureException;

    private final RemotingClient remotingClient;
    private final RemoteServerConfiguration remoteServer;

    private final boolean deleteFilesOnSync;

    /**
     * Starts true and is only ever cleared, by notifyUploadFailure. After one failure is reported,
     * every later uploadList in this transaction returns false once its pool terminates.
     */
    private final AtomicBoolean listUploadSucceeded = new AtomicBoolean(true);

    public Transaction(BaseRemoteModule project, RemoteServerConfiguration remoteServer) {
        this.project = project;

        // Rejects a missing server or a server without a URL before any other field is set. Only
        // project has been assigned at this point.
        if (remoteServer == null || remoteServer.getUrl() == null) {
            throw new IllegalArgumentException("Cannot begin transaction - no remote server configured");
        }

        this.remoteServer = remoteServer;
        this.remotingClient = new RemotingClient(this);

        changedFileMap = new HashMap<RemotePathKey, RebelAction>();
        removedFileMap = new HashMap<RemotePathKey, RebelAction>();

        // default listeners
        addListener(new BaseEventListener() {
            private long beginTime;
            private long uploadBeginTime;
            @Override
            public void transactionStarting() {
                beginTime = System.currentTimeMillis();
            }

            @Override
            public void transactionUploadBegins(Transaction tr) {
                uploadBeginTime = System.currentTimeMillis();
            }

            @Override
            public void finished(boolean completed) {
                if (completed) {
                    consoleLog.info(Transaction.this.getLoggingPrefix() + "Upload succeeded in " + (System.currentTimeMillis() - uploadBeginTime) + " ms. Transaction took "
                        + (System.currentTimeMillis() - beginTime) + " ms.");
                }
            }
        });
        // Read once here, so a later change to the project setting does not affect this
        // transaction's handling of deletes.
        this.deleteFilesOnSync = project.getDeleteFilesOnSync();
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

    public final void addListener(EventListener listener) {
        // A HashSet, so the same listener added twice is kept once, and the order in which
        // listeners are notified is not defined.
        listeners.add(listener);
    }

    public Set<EventListener> getEventListeners() {
        return listeners;
    }

    public String getDeploymentId() {
        // The deployment id is stored on the project per server URL, so one project can hold
        // different ids for different servers.
        return getProject().getDeploymentId(getUrl());
    }

    public void setDeploymentId(String deploymentId) {
        getProject().setDeploymentId(deploymentId, getUrl());
    }

    public RemoteServerConfiguration getRemoteServer() {
        return remoteServer;
    }

    /**
     * Exception which occurred during the transaction.
     * Set when synchronization failed.
     *
     * @return the exception
     */
    @Nullable
    public Throwable getException() {
        return failureException;
    }

    public boolean hasException() {
        return failureException != null;
    }

    @Nullable
    public ErrorCode getErrorCode() {
        // Only a RemotingException carries an error code. Any other Throwable, or no failure at
        // all, gives null.
        Throwable e = getException();
        if (e != null && e instanceof RemotingException) {
            return ((RemotingException)e).getErrorCode();
        }
        return null;
    }

    /**
     * Starts a transaction with the JRebel remote server.
     *
     * @throws RemotingException thrown if exception occurred during communication with remote server
     */
    public void begin() {
        try {
            // getUrl() returns null when the configured URI cannot be converted. That case fails
            // here, before any listener hears transactionStarting.
            if (getUrl() == null) {
                throw new RemotingException(ErrorCode.INVALID_URL);
            }

            // fire before event
            for (EventListener listener : listeners) {
                listener.transactionStarting();
            }

            consoleLog.info(getLoggingPrefix() + "Connecting to server to sync project");
            consoleLog.debug("session: " + getProject().getSessionId());
            RemotingHttpResponse resp = remotingClient.beginTransaction();
            final String responseCode = resp.getRebelResponse();

            // Both answers open the transaction. SYNC_NEEDED also runs a full synchronize() before
            // transactionStarted fires, so its synchronization events come first.
            if ("SYNC_NEEDED".equals(responseCode) || "OK".equals(responseCode)) {
                id = resp.getTransactionId();
                if (id == null || id.length() == 0) {
                    consoleLog.error("Error: remote server did not return a transactionId");
                    throw new RemotingException(ErrorCode.ERR_MISSING_TRANSACTION_ID);
                }
                consoleLog.debug("transactionId: " + id);
                if ("SYNC_NEEDED".equals(responseCode)) {
                    consoleLog.info(getLoggingPrefix() + "Project requires full synchronization");
                    synchronize(resp);
                }
                // fire started event
                for (EventListener listener : listeners) {
                    listener.transactionStarted();
                }
            } else if ("ERR_DUPLICATE_DEPLOYMENT_ID".equals(responseCode)) {
                consoleLog.error(
                    getLoggingPrefix()
                        + "Error: Multiple deployments on remote server have identical remote module IDs. Top-level module IDs should not match! Set module IDs to unique values by editing rebel-remote.xml in the IDE, then redeploy the module.");
                throw new RemotingException(ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, resp.getServerVersion());
            } else if ("ERROR".equals(responseCode) && "No valid license.".equals(resp.getResponseMessage())) {
                consoleLog.error(getLoggingPrefix() + "Error: No valid license on IDE (client) side. Activate and try again.");
                throw new RemotingException(ErrorCode.ERR_NO_VALID_LICENSE, resp.getServerVersion());
            } else if ("ERR_ENCRYPTION_NOT_ENABLED".equals(responseCode)) {
                throw RemotingException.fromServerResponse(responseCode, resp.getResponseMessage(), resp.getServerVersion());
            } else {
                // The decorated message is used only for logging, while the exception gets the raw
                // message. For example, a null message with code "X" logs "<null>[X]".
                String message = resp.getResponseMessage();
                if (message == null) {
                    message = "<null>";
                }
                // add the info for error-code
                if (responseCode == null) {
                    message += "[<null>]";
                } else {
                    message += "[" + responseCode + "]";
                }
                log.error(getLoggingPrefix() + "Server responded with an error: " + message);
                throw RemotingException.fromServerResponse(responseCode, resp.getResponseMessage(), resp.getServerVersion());
            }
        } catch (RemotingException e) {
            log.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage());
            throw e;
        }
    }

    public void synchronize() {
        // The prefix is set on ConsoleLog as a whole, not on this transaction, so it stays until
        // the next synchronize() call replaces it.
        ConsoleLog.setLogPrefix("[tr_" + instanceCounter.incrementAndGet() + "] ");
        try {
            // begin() must run first because it sets the transaction id and runs any full sync.
            // Files are added after that, then uploaded.
            begin();
            addFileActionsToTransaction();
            // automatically rollback transaction if upload failed
            if (upload()) {
                commit();
            } else {
                rollback();
            }
        } catch (Throwable e) {
            boolean ignoringError = false;
            if (e instanceof RemotingException) {
                ErrorCode code = ((RemotingException)e).getErrorCode();
                if (ErrorCode.ERR_UNKNOWN_REBEL_HASH.equals(code) || ErrorCode.ERR_UNKNOWN_REBEL_ID.equals(code)) {
                    // those are runtime errors whose details are usually inappropriate to print into console, like stacktraces, thus print it as info
                    consoleLog.info(getLoggingPrefix() + e.getMessage());
                    ignoringError = true;
                }
            }
            if (ignoringError == false) {
                consoleLog.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage(), e);
            }
            setException(e);
        }
    }

    void setException(Throwable exception) {
        failureException = exception;
    }

    /**
     * This method is called after connection to the server is established.
     */
    protected void addFileActionsToTransaction() {
        // only fills the sync data (files, operations etc);
        // uploading is done separately so that listeners get notified.
        List<BaseRemoteModule.FileAction> changes = project.getFilesForSync();
        for (BaseRemoteModule.FileAction change : changes) {
            addFile(change.src, change.opType);
        }
    }

    /**
     * This method is called after remote server has indicated that full
     * synchronization is required.
     * <p>
     * Compares the file list sent from the server to the local list of files
     * and adds the resulting actions to the transaction.
     */
    protected void synchronize(RemotingHttpResponse resp) {
        // fire synchronization event
        for (EventListener listener : listeners) {
            listener.synchronizationStarting();
        }

        // A deployment id is required before comparing file lists, and it is stored for this
        // server URL through setDeploymentId.
        final String deploymentId = resp.getDeploymentId();
        if (deploymentId == null || deploymentId.length() == 0) {
            consoleLog.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
            throw new RemotingException(ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
        }
        setDeploymentId(deploymentId);

        logUsedDirectories();

        // Actions produced by the Synchronizer from the response body go straight to the private
        // addFile. This skips the isAlreadyInList check and the hash cache.
        for (RebelAction resultAction : Synchronizer.synchronizeList(this, resp.getResponseBody())) {
            addFile(resultAction);
        }

        // sync event
        for (EventListener listener : listeners) {
            listener.synchronizationFinished();
        }
    }

    private void logUsedDirectories() {
        Configuration configuration = project.getConf();
        logDirPaths(configuration.getClassPaths());
        for (Link link : configuration.getWebPaths()) {
            logDirPaths(link.dirs);
        }
    }

    private void logDirPaths(List<Dir> dirs) {
        for (Dir dir : dirs) {
            consoleLog.info("{}Using directory '{}' for uploading", getLoggingPrefix(), dir.getAbsolutePath());
        }
    }

    public URL getUrl() {
        try {
            // Returns null when the server URI is null or malformed, so callers such as begin()
            // must handle null.
            if (remoteServer.getUrl() != null) {
                return remoteServer.getUrl().toURL();
            }
        } catch (MalformedURLException e) {
            consoleLog.warn("Failed to convert URI [" + remoteServer.getUrl() + "]");
        }
        return null;
    }

    /**
     * Returns true when the new action should be dropped, and false when addFile should go on. A
     * fileAdded for a path that has only a pending delete cancels that delete. A non-delete that
     * project.compare ranks newer than the pending change replaces it. Anything else for a known
     * path, including a delete of a path with a pending change, is dropped.
     */
    private boolean isAlreadyInList(RebelFile file, OpType opType) {
        RemotePathKey remotePathKey = file.getRemotePathKey();
        if (removedFileMap.containsKey(remotePathKey) || changedFileMap.containsKey(remotePathKey)) {
            consoleLog.debug("File is already in sync list {}", file);

            if (opType == OpType.fileAdded && !changedFileMap.containsKey(remotePathKey) && removedFileMap.containsKey(remotePathKey)) {
                // File has been deleted and added back => remove 'delete'
                consoleLog.debug("removing 'delete' event");
                removedFileMap.remove(remotePathKey);
                return false;
            }

            // a newer version of an already changed file replaces
            // the existing 'modified' event
            if (opType != OpType.fileDeleted && changedFileMap.containsKey(remotePathKey)) {
                RebelAction existingAction = changedFileMap.get(remotePathKey);
                if (project.compare(file, existingAction.rebelFile) > 0) {
                    consoleLog.debug("removing 'modified' event");
                    changedFileMap.remove(remotePathKey);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public RemotingHttpResponse uploadFile(final RebelAction action) throws IOException {
        return remotingClient.uploadFile(action);
    }

    /**
     * Adds file to the upload list. Compares fileHash to the hash from the cache and skips the file, if they match.
     *
     * @param rebelFile the file to upload.
     * @param opType operation type
     * @return AddFileResult with status of operation
     */
    AddFileResult addFile(final RebelFile rebelFile, final OpType opType) {
        if (isAlreadyInList(rebelFile, opType)) {
            return AddFileResult.ALREADY_IN_TRANSACTION;
        }

        // The hash cache is held by the project per server URL and maps the source path to its
        // last hash.
        final Map<String, String> hashCache = project.getHashCache(getUrl());

        String remotePath = rebelFile.getSource().getPath();
        String newHash;
        // For non-deletes, a null hash or a hash equal to the cached one returns NOT_CHANGED.
        // Otherwise the cache is updated now, before any upload runs. For example, cached "a" and
        // new "b" stores "b" and queues the file.
        if (opType != OpType.fileDeleted) {
            newHash = rebelFile.getSource().getHash();
            if (newHash == null) {
                consoleLog.debug("Detected null hash for file " + rebelFile);
                return AddFileResult.NOT_CHANGED;
            }
            String cachedHash = hashCache.get(remotePath);
            if (newHash.equals(cachedHash)) {
                consoleLog.debug("File is not modified, skipping upload: " + rebelFile);
                return AddFileResult.NOT_CHANGED;
            } else {
                consoleLog.debug(String.format("File hashes differ: fileHash=%s cached=%s %s", newHash, cachedHash, rebelFile));
                // update hash map before upload takes place
                hashCache.put(remotePath, newHash);
            }
        } else if (deleteFilesOnSync) {
            consoleLog.debug(String.format("File '%s' deleted, removing hash from hashcache", remotePath));
            hashCache.remove(remotePath);
        }

        // Returns OK even when the private addFile then stores nothing, for example a delete while
        // deleteFilesOnSync is off.
        addFile(new RebelAction(rebelFile, opType));
        return AddFileResult.OK;
    }

    /**
     * Checks whether an equal action is already in the given collection.
     *
     * @return true if the action is already present, false otherwise.
     */
    private boolean isFileAlreadyPresent(RebelAction resultAction, Collection<RebelAction> set) {
        // Depends on RebelAction equality and scans the map values one by one.
        return resultAction != null && set.contains(resultAction);
    }

    private void addFile(RebelAction resultAction) {
        RemotePathKey remotePathKey = resultAction.rebelFile.getRemotePathKey();

        // A missing source is fatal only for actions that have to upload content. A delete needs
        // no source.
        if (resultAction.rebelFile.getSource() == null && resultAction.opType != OpType.fileDeleted) {
            consoleLog.error(getLoggingPrefix() + "Error: missing Source");
            throw new RemotingException(ErrorCode.IO_EXCEPTION);
        }

        // Deletes are kept only when deleteFilesOnSync is set. Otherwise they are dropped without
        // a log line.
        if (resultAction.opType == OpType.fileDeleted) {
            if (deleteFilesOnSync) {
                if (!isFileAlreadyPresent(resultAction, removedFileMap.values())) {
                    removedFileMap.put(remotePathKey, resultAction);
                } else {
                    consoleLog.debug("Rejected duplicated action to a removed file [" + resultAction + "]");
                }
            }
        } else {
            // An equal action already pending is rejected. Otherwise put replaces any earlier
            // action stored for the same remote path.
            if (!isFileAlreadyPresent(resultAction, changedFileMap.values())) {
                changedFileMap.put(remotePathKey, resultAction);
            } else {
                consoleLog.debug("Rejected duplicated action to a modified file [" + resultAction + "]");
            }
        }
        // notify listeners
        for (EventListener listener : listeners) {
            listener.fileAdded(resultAction);
        }
    }

    /**
     * Entry point for callers that have already run begin() and added files. Only
     * RemotingException is caught and logged, and unlike synchronize() it is not stored with
     * setException. InterruptedException propagates to the caller.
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
     * Uploads all changed and removed files.
     *
     * @return true if all requests succeeded and false if some fails.
     * @throws InterruptedException
     */
    protected boolean upload() throws InterruptedException {
        // fire start upload event
        for (EventListener listener : listeners) {
            listener.transactionUploadBegins(this);
        }
        // send removed file sync actions
        consoleLog.debug("Uploading {} removed files to {}", removedFileMap.size(), getUrl());
        boolean isAllRemovedFilesUploaded = uploadList(removedFileMap.values());
        consoleLog.debug("Uploading {} changed files to {}", changedFileMap.size(), getUrl());
        boolean isAllChangedFilesUploaded = uploadList(changedFileMap.values());

        return isAllRemovedFilesUploaded & isAllChangedFilesUploaded; // Do not use && here. We have to call uploadList(changedFileMap.values()) anyway
    }

    /**
     * Each call creates its own pool and gives every action a back-reference to this transaction
     * before running it. shutdown() still lets the queued tasks finish, and the loop checks once
     * per second for termination or cancellation. An empty list returns true without reading the
     * shared flag.
     */
    private boolean uploadList(Collection<RebelAction> actions) throws InterruptedException {
        final int size = actions.size();
        if (size == 0) {
            return true;
        }
        ExecutorService pool = Executors.newFixedThreadPool(NR_THREADS);
        for (RebelAction action : actions) {
            action.transaction = this;
            pool.execute(action);
        }
        pool.shutdown();
        List<Runnable> unfinished;
        // wait for the uploads, stopping early on a cancel request
        do {
            pool.awaitTermination(1, TimeUnit.SECONDS);
            if (pool.isTerminated()) {
                // The shared flag also reflects failures reported by an earlier list, so a failed
                // removed list makes this result false too.
                return listUploadSucceeded.get();
            } else {
                if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
                    // shutdownNow interrupts the running uploads and returns the tasks that never
                    // started, which are the only ones counted below.
                    unfinished = pool.shutdownNow();
                    break;
                }
            }
        } while (true);
        consoleLog.warn("Number of skipped files due to cancel request: " + unfinished.size());
        return false;
    }

    protected void commit() {
        // notify listeners
        for (EventListener listener : listeners) {
            listener.commitStarting();
        }
        consoleLog.debug("Committing transaction");

        RemotingHttpResponse resp = remotingClient.commitTransaction();
        // On OK each listener gets commited(true) and then finished(true) before the next listener
        // is called. Any other answer throws ERR_COMMIT_FAILED, and finished is never fired.
        if (resp.getRebelResponse().equals("OK")) {
            // notify listeners
            for (EventListener listener : listeners) {
                listener.commited(true);
                listener.finished(true);
            }
        } else {
            String message = resp.getResponseMessage();
            consoleLog.error(getLoggingPrefix() + "Failed to commit: " + message);
            throw new RemotingException(ErrorCode.ERR_COMMIT_FAILED);
        }
    }

    protected void rollback() {
        // notify listeners
        for (EventListener listener : listeners) {
            listener.rollbackStarting();
        }
        consoleLog.warn(getLoggingPrefix() + "Rolling back transaction");

        RemotingHttpResponse resp = remotingClient.rollbackTransaction();
        String response = resp.getRebelResponse();
        // Falls back to the response code as the log message when the server sends no message
        // text.
        if (!response.equals("OK")) {
            String message = resp.getResponseMessage();
            if (message == null || message.length() == 0) {
                message = response;
            }
            consoleLog.error(getLoggingPrefix() + "Rollback failed: " + message);
            throw new RemotingException(ErrorCode.ERR_ROLLBACK_FAILED);
        }
        // notify listeners
        for (EventListener lstr : listeners) {
            lstr.rolledBack(true);
            lstr.finished(false);
        }
    }

    public void close() {
        remotingClient.close();
    }

    protected int getRemovedFilesSize() {
        return removedFileMap.size();
    }

    protected int getChangedFilesSize() {
        return changedFileMap.size();
    }

    public List<RebelAction> getChanges() {
        // Builds a new list on each call, with changed actions first and removed ones after.
        // Changing the list does not touch the maps.
        List<RebelAction> changedList = new ArrayList<RebelAction>();
        changedList.addAll(changedFileMap.values());
        changedList.addAll(removedFileMap.values());
        return changedList;
    }

    public final String getLoggingPrefix() {
        // Prefix used by most log lines here, built from the project name and the server's name or
        // URL.
        return String.format("[Project %s, server %s] ", getProject().getName(), getRemoteServer().getNameOrUrl());
    }

    public void notifyUploadFailure() {
        // Once cleared, the flag stays false for the rest of this transaction.
        listUploadSucceeded.set(false);
    }
}
