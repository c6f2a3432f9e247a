/*
 * Drives one sync transaction against a single remote server. begin opens it and, when the server
 * asks for a sync, queues the actions it returns; addFile queues local changes. uploadAndCommit
 * uploads the queue in parallel, then commits, or rolls back if the upload was cancelled. Pending
 * work sits in two maps keyed by remote path, one for deletions and one for other changes, with
 * duplicates resolved when queued. Each stage reports to the listeners, and failures surface as
 * RemotingException.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.metrics.RemotingMetricsTransactionListener;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;
import com.talnolio.jrebel.remoting.net.RemotingClient.RemotingHttpResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Transaction implements TransactionInterface {

  /** Logger */
  private final static Logger log = Logger.getInstance();

  /**
   * Worker threads per upload pool; uploadList creates a fresh pool for each of the two action
   * lists.
   */
  private static final int NR_THREADS = 5;

  /**
   * Transaction id returned by the server in begin; it stays null until begin gets an OK or
   * SYNC_NEEDED answer.
   */
  private String id;

  private Project project;

  /** remote file path to RebelAction */
  private final Map<String, RebelAction> changedFileMap;

  /** remote file path to RebelAction */
  private final Map<String, RebelAction> removedFileMap;

  private CancellationTrigger cancellationTrigger;
  
  /** Event listeners that will be notified about transaction events */
  private final Set<EventListener> listeners = new HashSet<EventListener>();
  
  private RemotingClient remotingClient;
  
  private final RemoteServer remoteServer;

  /**
   * @deprecated use {@link #Transaction(Project, RemoteServer)}
   */
  @Deprecated
  public Transaction(Project project) {
    this(project, null);
  }

  /**
   * A null server falls back to the project's single remote server. The metrics listener is
   * registered here, so it sees every event from begin onward.
   */
  public Transaction(Project project, RemoteServer remoteServer) {
    this.project = project;
    if (remoteServer != null) {
      this.remoteServer = remoteServer;
    } else {
      this.remoteServer = project.getSingleRemoteServer();
    }
    this.remotingClient = new RemotingClient(this);
    changedFileMap = new HashMap<String, RebelAction>();
    removedFileMap = new HashMap<String, RebelAction>();

    // handle metrics
    addListener(new RemotingMetricsTransactionListener(this));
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

  /**
   * Listeners live in a HashSet, so notification order is unspecified and an equal listener is
   * kept only once.
   */
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }
  
  public Set<EventListener> getEventListeners() {
    return listeners;
  }
  
  /**
   * gets the deploymentId for this transaction's Project that is stored with the URL of this transaction's remote
   * server
   */
  public String getDeploymentId() {
    return getProject().getDeploymentId(getUrl());
  }

  public void setDeploymentId(String deploymentId) {
    getProject().setDeploymentId(deploymentId, getUrl());
  }

  public RemotingClient getRemotingClient() {
    return remotingClient;
  }
  
  public RemoteServer getRemoteServer() {
    return remoteServer;
  }

  public void begin() {
    try {
      URL url = getUrl();
      // Checked before any listener hears transactionStarting, so an unusable URL fails without a
      // starting event.
      if (url == null) {
        throw new RemotingException(ErrorCode.INVALID_URL);
      }

      for (EventListener listener : listeners) {
        listener.transactionStarting();
      }

      log.info("Connecting to [" + url + "] to sync [" + project.getName() + "]");

      RemotingHttpResponse response = remotingClient.beginTransaction();

      String rebelResponse = response.getRebelResponse();
      // OK and SYNC_NEEDED both open a transaction and must carry a transaction id; only
      // SYNC_NEEDED also pulls server-side actions into the queue.
      if ("SYNC_NEEDED".equals(rebelResponse) || "OK".equals(rebelResponse)) {
        id = response.getTransactionId();
        if (id == null || id.length() == 0) {
          log.error("Error: remote server did not return a transactionId");
          throw new RemotingException(ErrorCode.ERR_MISSING_TRANSACTION_ID);
        }
        if ("SYNC_NEEDED".equals(rebelResponse)) {
          synchronize(response);
        } else {
          log.info("Project " + project.getName() + " is in sync");
        }
      } else if ("ERR_UNKNOWN_REBEL_ID".equals(rebelResponse)) {
        log.error("Error: Cannot find such project on the remote server. Maybe it is not deployed, or project's id in rebel-remote.xml file is different.");
        throw new RemotingException(ErrorCode.ERR_UNKNOWN_REBEL_ID, response.getServerVersion());
      } else if ("ERROR".equals(rebelResponse) && "No valid license.".equals(response.getResponseMessage())) {
        log.error("Error: No valid license on IDE (client) side. Activate and try again.");
        throw new RemotingException(ErrorCode.ERR_NO_VALID_LICENSE, response.getServerVersion());
      } else if ("ERR_ENCRYPTION_NOT_ENABLED".equals(rebelResponse)) {
        throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(), response.getServerVersion());
      } else {
        String responseBody = response.getResponseMessage();
        String message = responseBody == null ? "<null>" : responseBody;
        message += (rebelResponse == null ? "[<null>]" : ("[" + rebelResponse + "]"));
        log.error("Server responded with an error: " + message);
        throw RemotingException.fromServerResponse(rebelResponse, response.getResponseMessage(), response.getServerVersion());
      }

      // Reached only when nothing was thrown, so transactionStarted means a transaction id is
      // held.
      for (EventListener listener : listeners) {
        listener.transactionStarted();
      }
    } catch (RemotingException e) {
      log.error("Synchronization failed to [" + remoteServer.getNameOrUrl() + "] for [" + project.getName() + "] ");
      log.error(e.getMessage());
      // Rethrown after logging so callers such as TransactionGroup can drop this server.
      throw e;
    }
  }
  
  /**
   * Runs inside begin for a SYNC_NEEDED answer. It stores the deployment id, lets Synchronizer
   * turn the response body into actions, and queues each one through the private addFile,
   * bypassing the hash cache and the pending checks of the public addFile.
   */
  protected void synchronize(RemotingHttpResponse response) {
    log.debug("SYNC_NEEDED");
    for (EventListener listener : listeners) {
      listener.synchronizationStarting();
    }
    String deploymentId = response.getDeploymentId();
    if (deploymentId == null || deploymentId.length() == 0) {
      log.error("Remote server did not return a deploymentId");
      throw new RemotingException(ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
    }
    setDeploymentId(deploymentId);
    String serverResponse = response.getResponseBody();
    Map<String, RebelAction> actions = Synchronizer.synchronize(this, serverResponse);
    for (Entry<String, RebelAction> entry : actions.entrySet()) {
      addFile(entry.getValue());
    }
    for (EventListener listener : listeners) {
      listener.synchronizationFinished();
    }
  }

  /**
   * Returns null when the server has no URI or the URI cannot be converted, which begin reports as
   * INVALID_URL.
   */
  public URL getUrl() {
    URL url = null;
    if (remoteServer.getUrl() != null) {
      try {
        url = remoteServer.getUrl().toURL();
      } catch (MalformedURLException e) {
        log.warn("Failed to convert URI [" + remoteServer.getUrl() + "]");
      }
    }
    return url;
  }

  /**
   * Returns true when the new event should be dropped; a path in neither map gives false. A
   * fileAdded whose path has only a pending delete removes that delete and gives false, so a
   * delete followed by a re-create is queued as added. For any non-delete event with a pending
   * change, the result is false only when project.compare ranks the new file higher. Any other
   * case gives true, including a delete when anything is already pending.
   */
  private boolean isAlreadyInList(RebelFile rebelFile, OpType type) {
    String filePath = rebelFile.getRemotePath();

    if (removedFileMap.containsKey(filePath) || changedFileMap.containsKey(filePath)) {
      log.debug(String.format("File %s is already in sync list", filePath));

      if (type == OpType.fileAdded) {
        // remove earlier "delete" event (file seems first deleted, then created)
        if (!changedFileMap.containsKey(filePath) && removedFileMap.containsKey(filePath)) {
          log.debug("removing 'delete' event");
          removedFileMap.remove(filePath);
          return false;
        }
      }

      // drop the earlier modification if this file compares as newer
      if (type != OpType.fileDeleted && changedFileMap.containsKey(filePath)) {
        RebelAction act = changedFileMap.get(filePath);
        int cmp = project.compare(rebelFile, act.rebelFile);

        if (cmp > 0) {
          log.debug("removing 'modified' event");
          changedFileMap.remove(filePath);
          return false;
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Unmanaged sources and events already covered by the queue return early. For anything but a
   * delete, the source hash is checked against the per-URL hash cache before the change is queued.
   */
  public AddFileResult addFile(Source source, OpType opType) {
    RebelFile rebelFile = project.getConf().getRebelFile(source);
    if (rebelFile == null) {
      log.debug(source.getPath() + " is not a managed resource");
      return AddFileResult.NOT_MANAGED;
    }

    if (isAlreadyInList(rebelFile, opType)) {
      return AddFileResult.ALREADY_IN_TRANSACTION;
    }

    // not deleted files only
    if (opType != OpType.fileDeleted) {
      String fileHash = source.getHash();
      // A null hash is treated as unchanged, so the file is not queued.
      if (fileHash == null) {
        log.debug(String.format("Detected null hash for file %s", source.getPath()));
        return AddFileResult.NOT_CHANGED;
      }
      
      // compare with cache
      String cachedHash = project.getHashCache(getUrl()).get(source.getPath());
      if (!fileHash.equals(cachedHash)) {
        log.debug(String.format("File hashes differ: fileHash=%s cached=%s", fileHash, cachedHash));
        // The cache takes the new hash when the change is queued, before any upload. For example,
        // with "a" cached and new hash "b", the cache stores "b" and the file is queued; a later
        // call with "b" that passes the pending check returns NOT_CHANGED.
        project.getHashCache(getUrl()).put(source.getPath(), fileHash);
      } else {
        log.debug(String.format("File %s is not modified, skipping upload", source.getPath()));
        return AddFileResult.NOT_CHANGED;
      }
    }

    addFile(new RebelAction(rebelFile, opType));

    return AddFileResult.OK;
  }

  /**
   * Relies on RebelAction equality; a null action counts as absent.
   */
  private boolean isFileAlreadyPresent(RebelAction ra, Collection<RebelAction> actions) {
    return ra != null && actions.contains(ra);
  }

  /**
   * Only a delete may lack a local Source; any other action without one fails with IO_EXCEPTION.
   */
  private void addFile(RebelAction action) {
    if (action.rebelFile.getSource() != null) {
      String src = action.rebelFile.getSource().getPath();
    } else {
      if (action.opType != OpType.fileDeleted) {
        log.error("Error: missing Source");
        throw new RemotingException(ErrorCode.IO_EXCEPTION);
      } else {
        String src = "serverOnly: " + action.rebelFile.getRemotePath();
      }
    }

    if (action.opType == OpType.fileDeleted) {
      if (!isFileAlreadyPresent(action, removedFileMap.values())) {
        // Keyed by remote path, so a different action for a path already queued replaces the
        // earlier one.
        removedFileMap.put(action.rebelFile.getRemotePath(), action);
      } else {
        log.debug("Rejected duplicated action to a removed file [" + action + ']');
      }
    } else {
      if (!isFileAlreadyPresent(action, changedFileMap.values())) {
        changedFileMap.put(action.rebelFile.getRemotePath(), action);
      } else {
        log.debug("Rejected duplicated action to a modified file [" + action + ']');
      }
    }

    // Listeners hear fileAdded even when the action was rejected as a duplicate.
    for (EventListener listener : listeners) {
      listener.fileAdded(action);
    }
  }

  public void uploadAndCommit() throws InterruptedException {
    try {
      if (upload()) {
        commit();
      } else {
        rollback();
      }
    } catch (RemotingException e) {
      // A RemotingException from upload, commit or rollback reports finished(false) to each
      // listener before being rethrown.
      log.error(e);
      for (EventListener listener : listeners) {
        listener.finished(false);
      }
      throw e;
    }
  }

  protected boolean upload() throws InterruptedException {
    log.debug("Uploading removed files to " + getUrl());
    boolean result = uploadList(removedFileMap.values());
    log.debug("Uploading changed files");
    // The non-short-circuit &= still runs the changed-files upload when the removed-files upload
    // returned false.
    result &= uploadList(changedFileMap.values());
    return result;
  }

  private boolean uploadList(Collection<RebelAction> actions) throws InterruptedException {
    // An empty list counts as uploaded without creating a pool.
    if (actions.size() == 0) return true;

    ExecutorService es = Executors.newFixedThreadPool(NR_THREADS);

    for (RebelAction action : actions) {
      // Each action gets this transaction as a back-reference before it runs on the pool.
      action.transaction = this;
      es.execute(action);
    }
    es.shutdown();
    // Waits in one-second slices and returns true once every task has ended, which does not check
    // whether each upload succeeded. Without a cancellation trigger it waits until all tasks end.
    do {
      es.awaitTermination(1, TimeUnit.SECONDS);
      if (es.isTerminated()) return true;
    } while (cancellationTrigger == null || !cancellationTrigger.isAborted());
    // if cancelled
    List<Runnable> skippedTasks = es.shutdownNow();
    log.warn("Number of skipped files due to cancel request: " + skippedTasks.size());
    return false;
  }

  protected void commit() {
    for (EventListener listener : listeners) {
      listener.commitStarting();
    }

    log.debug("Committing transaction");
    RemotingHttpResponse response = remotingClient.commitTransaction();
    // Any answer other than OK fails the commit; the server's message goes only to the log.
    if (!response.getRebelResponse().equals("OK")) {
      log.error("Failed to commit: " + response.getResponseMessage());
      throw new RemotingException(ErrorCode.ERR_COMMIT_FAILED);
    }

    for (EventListener listener : listeners) {
      // Each listener gets commited(true) and then finished(true) before the next listener is
      // called.
      listener.commited(true);
      listener.finished(true);
    }
  }

  protected void rollback() {
    for (EventListener listener : listeners) {
      listener.rollbackStarting();
    }

    log.warn("Rolling back transaction");
    RemotingHttpResponse response = remotingClient.rollbackTransaction();
    String rebelResponse = response.getRebelResponse();

    if (!rebelResponse.equals("OK")) {
      String responseBody = response.getResponseMessage();
      // An empty server message falls back to the response code in the log line.
      if (responseBody == null || responseBody.length() == 0) {
        responseBody = rebelResponse;
      }
      log.error("Rollback failed: " + responseBody);
      throw new RemotingException(ErrorCode.ERR_ROLLBACK_FAILED);
    }

    for (EventListener listener : listeners) {
      // A successful rollback reports rolledBack(true) but finished(false).
      listener.rolledBack(true);
      listener.finished(false);
    }
  }

  /**
   * Counts of queued deletions and other changes, readable by subclasses and same-package code.
   */
  protected final int getRemovedFilesSize() {
    return removedFileMap.size();
  }

  protected final int getChangedFilesSize() {
    return changedFileMap.size();
  }

}
