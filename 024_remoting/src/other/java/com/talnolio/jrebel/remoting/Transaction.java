package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.BaseEventListener;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsTransactionListener;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import java.net.MalformedURLException;
import java.net.URL;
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

// TODO: Transaction-s are not thread-safe
//       While their instances can be shared between several threads
//       these fields must be declared as volatile:
//       id, cancellationTrigger.

/**
 * Class responsible for data synchronization with remote servers.
 */
public class Transaction {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(Transaction.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(Transaction.class);

    private static final int NR_THREADS = 5;
    private static final AtomicInteger instanceCounter = new AtomicInteger();

    // NB! Not thread-safe.  Client code must not share it between threads.
    //     Should be declared as `volatile` then.
    private String id;

    private Project project;
    private final Map<String, RebelAction> changedFileMap;
    private final Map<String, RebelAction> removedFileMap;

    // NB! Not thread-safe.  Client code must not share it between threads.
    //     Should be declared as `volatile` then.
    private CancellationTrigger cancellationTrigger;

    private final Set<EventListener> listeners = new HashSet<>();

    /**
     * Volatile so a failure recorded on one thread is visible to threads that read it later.
     */
    private volatile Throwable failureException;

    private RemotingClient remotingClient;

    private final RemoteServerConfiguration remoteServer;

    private final boolean deleteFilesOnSync;

    private final AtomicBoolean listUploadSucceeded = new AtomicBoolean(true);

    public Transaction(Project project, RemoteServerConfiguration remoteServer) {
        this.project = project;

        // Checked before the client and listeners are built, because getUrl() and
        // getLoggingPrefix() dereference remoteServer.
        if (remoteServer == null) {
            throw new IllegalStateException("Cannot begin transaction - no remote server configured");
        }

        this.remoteServer = remoteServer;
        remotingClient = new RemotingClient(this);
        changedFileMap = new HashMap<>();
        removedFileMap = new HashMap<>();

        addListener(new RemotingMetricsTransactionListener(this));
        // Timing listener. It reports only on success, measuring from transactionStarting and
        // transactionUploadBegins. If upload never began, uploadBeginTime stays 0.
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
                    long now = System.currentTimeMillis();
                    consoleLog.info(getLoggingPrefix() + "Upload succeeded in " + (now - uploadBeginTime) + " ms. Transaction took " + (now - beginTime) + " ms.");
                }
            }
        });

        // Read once, so changing the project setting does not affect a transaction already
        // created.
        deleteFilesOnSync = project.getDeleteFilesOnSync();
    }

    public String getId() {
        return id;
    }

    public Project getProject() {
        return project;
    }

    public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
        this.cancellationTrigger = cancellationTrigger;
    }

    public final void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the live set. Changes made through it affect which listeners this transaction
     * notifies.
     */
    public Set<EventListener> getEventListeners() {
        return listeners;
    }

    public String getDeploymentId() {
        return getProject().getDeploymentId(getUrl());
    }

    public void setDeploymentId(String deploymentId) {
        getProject().setDeploymentId(deploymentId, getUrl());
    }

    public RemotingClient getRemotingClient() {
        return remotingClient;
    }

    public RemoteServerConfiguration getRemoteServer() {
        return remoteServer;
    }

    @Nullable
    public Throwable getException() {
        return failureException;
    }

    public boolean hasException() {
        return getException() != null;
    }

    @Nullable
    public RemotingException.ErrorCode getErrorCode() {
        // Null both when nothing failed and when the failure was not a RemotingException.
        Throwable t = getException();
        if (null == t || !(t instanceof RemotingException)) {
            return null;
        }
        return ((RemotingException)t).getErrorCode();
    }

    public void begin() {
        try {
            // Validate user.URL
            if (getUrl() == null) {
                throw new RemotingException(RemotingException.ErrorCode.INVALID_URL);
            }

            for (EventListener l : listeners) {
                l.transactionStarting();
            }

            consoleLog.info(getLoggingPrefix() + "Connecting to server to sync project");

            consoleLog.debug("session: " + getProject().getSessionId());

            RemotingClient.RemotingHttpResponse response = remotingClient.beginTransaction();

            final String rebelResponse = response.getRebelResponse();

            // Both answers open a transaction and must carry a transaction id. Only SYNC_NEEDED
            // additionally pulls the server's file list via synchronize(response).
            if ("SYNC_NEEDED".equals(rebelResponse) ||
                    "OK".equals(rebelResponse)) {
                // Set transactionId
                this.id = response.getTransactionId();

                if (this.id == null || this.id.length() == 0) {
                    consoleLog.error("Error: remote server did not return a transactionId");
                    throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_TRANSACTION_ID);
                }
                consoleLog.debug("transactionId: " + this.id);

                // If the server says sync is needed, we do a full sync.
                if ("SYNC_NEEDED".equals(rebelResponse)) {
                    consoleLog.info(getLoggingPrefix() + "Project requires full synchronization");

                    synchronize(response);
                }
            } else if ("ERR_DUPLICATE_DEPLOYMENT_ID".equals(rebelResponse)) {
                consoleLog.error(
                    getLoggingPrefix() +
                    "Error: Multiple deployments on remote server have identical remote module IDs. " +
                    "Top-level module IDs should not match! " +
                    "Set module IDs to unique values by editing rebel-remote.xml in the IDE, then redeploy the module."
                );
                throw new RemotingException(RemotingException.ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, response.getServerVersion());

            } else if ("ERROR".equals(rebelResponse) &&
                    "No valid license.".equals(response.getResponseMessage())) {
                consoleLog.error(
                    getLoggingPrefix() +
                    "Error: No valid license on IDE (client) side. Activate and try again."
                );

                throw new RemotingException(RemotingException.ErrorCode.ERR_NO_VALID_LICENSE, response.getServerVersion());
            } else if ("ERR_ENCRYPTION_NOT_ENABLED".equals(rebelResponse)) {
                throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(), response.getServerVersion());
            } else {
                String responseMessage = response.getResponseMessage();
                if (responseMessage == null) responseMessage = "<null>";
                responseMessage += rebelResponse != null ? "[" + rebelResponse + "]" : "[<null>]";
                log.error(getLoggingPrefix() + "Server responded with an error: " + responseMessage);
                throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(), response.getServerVersion());
            }

            // Listeners get transactionStarted only after a successful server answer. Every error
            // path above throws before reaching it.
            for (EventListener l : listeners) {
                l.transactionStarted();
            }
        } catch (RemotingException e) {
            log.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage());
            // Logged and rethrown. The public synchronize() records it instead of propagating.
            throw e;
        }
    }

    public void synchronize() {
        // The counter is static, so tr_ numbers increase across all transactions in the JVM.
        ConsoleLog.setLogPrefix("[tr_" + instanceCounter.incrementAndGet() + "] ");

        try {
            // The "begin" calls "synchronize(response)" if needed.
            begin();

            addFileActionsToTransaction();

            // "upload()" returns whether all individual uploads succeeded;
            // a cancellation by the user also makes it return false.
            if (upload()) {
                commit();
            } else {
                rollback();
            }
        } catch (Throwable e) {
            // Unknown hash/id errors are logged as info only, everything else as an error.
            boolean handledAsInfo = false;
            if (e instanceof RemotingException) {
                RemotingException.ErrorCode errCode = ((RemotingException)e).getErrorCode();
                if (RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_HASH.equals(errCode) ||
                        RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_ID.equals(errCode)) {
                    consoleLog.info(getLoggingPrefix() + e.getMessage());
                    handledAsInfo = true;
                }
            }
            if (!handledAsInfo) {
                consoleLog.error(getLoggingPrefix() + "Synchronization failed! " + e.getMessage(), e);
            }
            setException(e);
        }
    }

    void setException(Throwable e) {
        failureException = e;
    }

    protected void addFileActionsToTransaction() {
        List<Project.FileAction> filesForSync = project.getFilesForSync();

        for (Project.FileAction a : filesForSync) {
            addFile(a.src, a.opType);
        }
    }

    protected void synchronize(RemotingClient.RemotingHttpResponse response) {
        for (EventListener listener : listeners) {
            listener.synchronizationStarting();
        }

        // TODO: deploymentId management, should this really be part
        // of text body instead of HTTP header?
        String deploymentId = response.getDeploymentId();
        if (deploymentId == null || deploymentId.length() == 0) {
            consoleLog.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
            throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
        }

        // The deployment id is stored in the project per server URL, so two servers of one project
        // keep separate ids.
        setDeploymentId(deploymentId);

        // before sync to output the directories we are using for uploading
        logUsedDirectories();

        // Synchronize all files from the server's print into out transaction.
        // This will add all new/modified files and deleted files into out
        // local transaxction data structures
        Map<String, RebelAction> map = Synchronizer.synchronize(this, response.getResponseBody());
        // Server-side differences go straight into the maps through addFile(RebelAction),
        // bypassing the local hash and duplicate-path checks in addFile(Source, OpType).
        for (Map.Entry<String, RebelAction> e : map.entrySet()) {
            addFile(e.getValue());
        }

        for (EventListener listener : listeners) {
            listener.synchronizationFinished();
        }
    }

    private void logUsedDirectories() {
        Configuration conf = project.getConf();
        logDirPaths(conf.getClassPaths());
        for (Link theLink : conf.getWebPaths()) {
            logDirPaths(theLink.dirs);
        }
    }

    private void logDirPaths(List<Dir> dirs) {
        for (Dir dir : dirs) {
            consoleLog.info("{}Using directory '{}' for uploading", getLoggingPrefix(), dir.getAbsolutePath());
        }
    }


    /**
     * Returns null when the server has no URL or it cannot be converted. begin() turns null into
     * INVALID_URL.
     */
    public URL getUrl() {
        URL url = null;

        // TODO: should return the RemoteServerCOnfig.url directly (after
        // checking if its != null.
        if (remoteServer.getUrl() != null) {
            try {
                url = remoteServer.getUrl().toURL();
            } catch (MalformedURLException e) {
                consoleLog.warn("Failed to convert URI [" + remoteServer.getUrl() + "]");
            }
        }

        return url;
    }

    /**
     * Check if the specified source is already added to transaction.
     * @param rf resource to add
     * @param opType operation
     * @return true if the resource is already added to transaction, false otherwise
     */
    private boolean isAlreadyInList(RebelFile rf, OpType opType) {
        String remotePath = rf.getRemotePath();
        if (removedFileMap.containsKey(remotePath) || changedFileMap.containsKey(remotePath)) {
            consoleLog.debug("File '" + remotePath + "' is already in sync list");

            // A file that is only queued for deletion and is now added again:
            // drop the 'delete' event so the addition can be processed.
            if (opType == OpType.fileAdded && !changedFileMap.containsKey(remotePath) && removedFileMap.containsKey(remotePath)) {
                consoleLog.debug("removing 'delete' event");
                removedFileMap.remove(remotePath);
            } else if (!(opType == OpType.fileDeleted) && changedFileMap.containsKey(remotePath)) {
                // Returning true from this method means that caller must skip this file.
                // We use following heuristic to determine on which list this resource must stay.
                // 1) if a file is in both modification list and deletion list, prefer modification
                // 2) if a file ends up in the same list, keep more recently changed file.
                RebelAction action = changedFileMap.get(remotePath);
                // A positive result means the new file wins. The old modification is removed and
                // false is returned so the caller queues the new one. Zero or less keeps the
                // existing entry.
                int comparison = project.compare(rf, action.rebelFile);

                if (comparison > 0) {
                    consoleLog.debug("removing 'modified' event");
                    changedFileMap.remove(remotePath);
                } else {
                    return true;
                }
            } else {
                // Reached for a delete of a file already queued in either map, and for non-add
                // changes to a file queued only for deletion. The caller skips these.
                return true;
            }
        }

        return false;
    }

    /**
     * Called on an IDE side (local) filesystem event.
     * @param src event source
     * @param opType operation
     */
    public AddFileResult addFile(Source src, final OpType opType) {
        // first check if we are interested in this file (file in project)
        RebelFile rebelFile = project.getConf().getRebelFile(src);
        if (rebelFile == null) {
            consoleLog.debug("'" + src.getPath() + "' is not a managed resource");
            return AddFileResult.NOT_MANAGED;
        }

        // Do not process a file twice in single transaction.
        if (isAlreadyInList(rebelFile, opType)) {
            return AddFileResult.ALREADY_IN_TRANSACTION;
        }

        // now validate file statistics
        // Get cache of file hashes from client (IDE).
        Map hashes = project.getHashCache(getUrl());

        // If file CHANGED
        if (opType != OpType.fileDeleted) {
            // If the cached hash equals the current one, do NOT upload the file.
            // TODO: hashes should be lazy as much as possible
            String hash = src.getHash();

            // File was removed, but even into this unknown state it appeared "change"
            // since we do not even know it; just skip this.
            if (null == hash) {
                // A null hash is reported as NOT_CHANGED and nothing is queued.
                consoleLog.debug("Detected null hash for file '" + src.getPath() + "'");
                return AddFileResult.NOT_CHANGED;
            }

            // The hash cache is keyed by the local source path. The cache itself is kept per
            // server URL.
            String cached = (String) hashes.get(src.getPath());

            if (hash.equals(cached)) {
                consoleLog.debug("File '" + src.getPath() + "' is not modified, skipping upload");
                return AddFileResult.NOT_CHANGED;
            } else {
                consoleLog.debug(String.format("File hashes differ: fileHash=%s cached=%s", hash, cached));
                // The cache is updated before the action is queued, so a later identical hash for
                // this path is treated as unchanged even if this transaction is rolled back.
                hashes.put(src.getPath(), hash);
            }
        } else if (deleteFilesOnSync) {
            consoleLog.debug(String.format("File '%s' deleted, removing hash from hashcache", src.getPath()));
            hashes.remove(src.getPath());
        }

        // Add the file to local transaction data structures
        RebelAction action = new RebelAction(rebelFile, opType);
        addFile(action);

        return AddFileResult.OK;
    }

    private boolean isFileAlreadyPresent(RebelAction action, Collection<RebelAction> actions) {
        return action != null && actions.contains(action);
    }

    private void addFile(RebelAction action) {
        // Only deletions may lack a Source, because every other operation has to read the file to
        // upload it.
        if (action.rebelFile.getSource() == null && action.opType != OpType.fileDeleted) {
            consoleLog.error(getLoggingPrefix() + "Error: missing Source");
            throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION);
        }

        if (action.opType == OpType.fileDeleted) {
            // With deleteFilesOnSync off, delete actions are dropped silently. Listeners are still
            // told fileAdded below.
            if (deleteFilesOnSync) {
                // Duplicates are detected by equality among queued actions. The map is keyed by
                // remote path, so a non-equal action for the same path replaces the earlier one.
                if (!isFileAlreadyPresent(action, removedFileMap.values())) {
                    removedFileMap.put(action.rebelFile.getRemotePath(), action);
                } else {
                    consoleLog.debug("Rejected duplicated action to a removed file [" + action + "]");
                }
            }
        } else {
            if (!isFileAlreadyPresent(action, changedFileMap.values())) {
                changedFileMap.put(action.rebelFile.getRemotePath(), action);
            } else {
                consoleLog.debug("Rejected duplicated action to a modified file [" + action + "]");
            }
        }

        for (EventListener listener : listeners) {
            listener.fileAdded(action);
        }
    }

    /**
     * RemotingException is logged and swallowed here, while InterruptedException from waiting on
     * uploads propagates.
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

    protected boolean upload() throws InterruptedException {
        for (EventListener transactionListener : listeners) {
            transactionListener.transactionUploadBegins(this);
        }

        //FIRST upload removed list
        consoleLog.debug("Uploading removed files to " + getUrl());
        boolean success = uploadList(removedFileMap.values());

        consoleLog.debug("Uploading changed files");

        //AFTER upload changed list
        success &= uploadList(changedFileMap.values());

        // A single shared flag covers both lists. Upload tasks clear it through
        // notifyUploadFailure() and nothing here sets it back, so a failure while uploading
        // removed files also makes the changed-file list report false.
        return success;
    }

    /**
     * An empty list counts as success without creating a pool, so it never reads the shared flag.
     */
    private boolean uploadList(Collection<RebelAction> actions) throws InterruptedException {
        if (actions.size() == 0) {
            return true;
        }

        // This ExecutorService is created and shut down on each call of this method.
        ExecutorService es = Executors.newFixedThreadPool(NR_THREADS);

        // Invoke all uploads
        for (RebelAction action : actions) {
            // The action needs its owning transaction before it runs so it can report a failure
            // back through notifyUploadFailure().
            action.transaction = this;
            es.execute(action);
        }

        // Wait until all uploads have finished, unless the user cancels the transaction.
        es.shutdown();

        while (true) {
            // Waits in one-second steps so a cancellation is noticed within about a second even
            // while uploads are still running.
            es.awaitTermination(1, TimeUnit.SECONDS);

            if (es.isTerminated()) {
                return listUploadSucceeded.get();
            }

            // Cancellation is only checked while tasks are still running. If the pool has already
            // terminated, the upload result is returned even though an abort was requested.
            if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
                // Retrieve the which Runnables were waiting for the execution.
                List<Runnable> rs = es.shutdownNow();
                consoleLog.warn("Number of skipped files due to cancel request: " + rs.size());
                return false;
            }
        }
    }
    
    /**
     * Only called after upload() returned true.
     */
    protected void commit() {
        for (EventListener listener : listeners) {
            listener.commitStarting();
        }
        consoleLog.debug("Committing transaction");

        RemotingClient.RemotingHttpResponse response = remotingClient.commitTransaction();

        // e.g. "OK"
        String rebelResponse = response.getRebelResponse();
        // Any answer other than "OK" throws ERR_COMMIT_FAILED, and listeners then never receive
        // commited or finished.
        if (!rebelResponse.equals("OK")) {
            consoleLog.error(getLoggingPrefix() + "Failed to commit: " + response.getResponseMessage());

            throw new RemotingException(RemotingException.ErrorCode.ERR_COMMIT_FAILED);
        }

        // Each listener gets commited and finished back to back. Listeners are held in a HashSet,
        // so their relative order is not defined.
        for (EventListener listener : listeners) {
            listener.commited(true);

            // The transaction is finished when committed
            listener.finished(true);
        }
    }

    /**
     * Reached when an upload failed or the user cancelled. A rollback the server rejects throws
     * ERR_ROLLBACK_FAILED.
     */
    protected void rollback() {
        for (EventListener listener : listeners) {
            listener.rollbackStarting();
        }
        consoleLog.warn(getLoggingPrefix() + "Rolling back transaction");

        RemotingClient.RemotingHttpResponse response = remotingClient.rollbackTransaction();

        String rebelResponse = response.getRebelResponse();
        if (!rebelResponse.equals("OK")) {
            String defaultResponseMessage = response.getResponseMessage();

            // An empty or missing message falls back to the response code, so the log always shows
            // something from the server.
            if (defaultResponseMessage == null || defaultResponseMessage.length() == 0) {
                defaultResponseMessage = rebelResponse;
            }

            consoleLog.error(getLoggingPrefix() + "Rollback failed: " + defaultResponseMessage);

            throw new RemotingException(RemotingException.ErrorCode.ERR_ROLLBACK_FAILED);
        }

        for (EventListener listener : listeners) {
            listener.rolledBack(true);

            // The transaction is finished when rolledback
            listener.finished(false);
        }
    }

    protected int getRemovedFilesSize() {
        return removedFileMap.size();
    }

    protected int getChangedFilesSize() {
        return changedFileMap.size();
    }

    public final String getLoggingPrefix() {
        return String.format("[Project %s, server %s] ", getProject().getName(), getRemoteServer().getNameOrUrl());
    }

    public void notifyUploadFailure() {
        listUploadSucceeded.set(false);
    }
}
