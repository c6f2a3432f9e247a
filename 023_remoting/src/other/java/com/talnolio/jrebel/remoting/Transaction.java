package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.log.BaseLogger;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;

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

/**
 * Coordinates a series of file operations (file uploads, deletions, ...)
 * against a remote server.
 *
 *
 */
public class Transaction implements TransactionInterface {

  private static final int NR_THREADS = 5;

  private String id; // Transaction ID
  private Project project;
  private URL url;
  private Map<String, RebelAction> changedFiles;
  private Map<String, RebelAction> removedFiles;
  private CancellationTrigger cancellationTrigger;

  private final Set<EventListener> listeners = new HashSet<EventListener>();
  private Logger log = new BaseLogger();

  private RemotingClient remotingClient;

  /**
   * Creates a new transaction to be used for syncing the local files of the
   * given project with the remote JRebel server.
   */
  public Transaction(Project project) {
    this(project, null);
  }

  /**
   * Creates a new transaction to be used for syncing the local files of the
   * given project with the remote JRebel server.
   *
   * @param url The URL of the remote JRebel server to sync with
   */
  public Transaction(Project project, URL url) {
    this.project = project;
    this.url = url != null ? url : project.getRemoteUrl();
    this.log = project.getLogger();
    this.remotingClient = new RemotingClient(this);
    this.changedFiles = new HashMap<String, RebelAction>();
    this.removedFiles = new HashMap<String, RebelAction>();
  }

  /**
   * @return transaction ID
   */
  public String getId() {
    return id;
  }

  /**
   * @return the local project of this transaction
   */
  public Project getProject() {
    return project;
  }

  /**
   * Transaction will abort if the trigger is aborted
   */
  public void setCancellationTrigger(CancellationTrigger trigger) {
    this.cancellationTrigger = trigger;
  }

  /**
   * Register event listeners to receive step notifications
   */
  public void addListener(EventListener l) {
    listeners.add(l);
  }

  public Set<EventListener> getEventListeners() {
    return listeners;
  }

  public void setLogger(Logger log) {
    this.log = log;
  }

  public Logger getLogger() {
    return log;
  }

  public String getDeploymentId() {
    return this.getProject().getDeploymentId(url);
  }

  public void setDeploymentId(String id) {
    this.getProject().setDeploymentId(id, url);
  }

  public RemotingClient getRemotingClient() {
    return remotingClient;
  }

  /**
   * Opens the transaction and initiates a sync if needed
   *
   * @throws RemotingException If there is an error returned by the remote server.
   */
  public void begin() {
    try {
      if (url == null) {
        throw new RemotingException("Project remote URL undefined");
      }

      for (EventListener l : listeners) {
        l.transactionStarting();
      }

      log.echo("Connecting to " + url);

      RemotingClient.RemotingHttpResponse resp = remotingClient.beginTransaction();

      String respCode = resp.getRebelResponse();

      if (!"SYNC_NEEDED".equals(respCode) && !"OK".equals(respCode)) {
        throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN,
            "Server responded with an error: " + resp.getResponseMessage());
      }

      this.id = resp.getTransactionId();

      if (id == null || id.length() == 0) {
        throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_TRANSACTION_ID,
            "Remote server did not return a transactionId");
      }

      if ("SYNC_NEEDED".equals(respCode)) {
        synchronize(resp);
      } else {
        log.echo("Project " + this.project.getName() + " is in sync");
      }

      for (EventListener l : listeners) {
        l.transactionStarted();
      }
    } catch (RemotingException e) {
      log.error(e);
      throw e;
    }
  }

  /**
   * Stores the deployment id returned by the server and queues the actions
   * needed to bring the remote project in sync with the local one.
   *
   * @throws RemotingException if the server did not return a deploymentId
   */
  protected void synchronize(RemotingClient.RemotingHttpResponse resp) {
    log.debug("SYNC_NEEDED");
    for (EventListener l : listeners) {
      l.synchronizationStarting();
    }
    String deploymentId = resp.getDeploymentId();
    if (deploymentId == null || deploymentId.length() == 0) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_DEPLOYMENT_ID,
          "Remote server did not return a deploymentId");
    }

    setDeploymentId(deploymentId);
    Map<String, RebelAction> list =
        Synchronizer.synchronize(this, resp.getResponseBody());
    for (Map.Entry<String, RebelAction> entry : list.entrySet()) {
      this.addFile(entry.getValue());
    }

    for (EventListener l : listeners) {
      l.synchronizationFinished();
    }
  }

  public URL getUrl() {
    return url;
  }

  /**
   * Adds a file to the transaction list before the actual
   * commit occurs.
   */
  public void addFile(Source src, OpType opType) {

    Map<String, RebelAction> syncList = (opType == OpType.fileDeleted ? removedFiles : changedFiles);

    if (syncList.containsKey(src.getPath())) {
      // File has already been added to the list.
      // Not adding again to prevent the same file being uploaded multiple times.
      log.debug(String.format("File %s is already in sync list", src.getPath()));
      return;
    }

    RebelFile f = project.getConf().getRebelFile(src);

    if (f == null) {
      log.debug(src.getPath() + " is not a managed resource");
      return;
    }

    if (opType != OpType.fileDeleted) {
      String fileHash = src.getHash();
      String cachedHash = project.getHashCache(url).get(src.getPath());

      if (fileHash.equals(cachedHash)) {
        // Contents are identical to the last known version
        log.debug(String.format("File %s is not modified, skipping upload", src.getPath()));
        return;
      } else {
        log.debug(String.format("File hashes differ: fileHash=%s cached=%s", fileHash, cachedHash));
      }

      // Remember the new hash
      project.getHashCache(url).put(src.getPath(), fileHash);
    }

    addFile(new RebelAction(f, opType));
  }

  private void addFile(RebelAction action) {
    String path;
    if (action.rebelFile.getSource() != null) {
      path = action.rebelFile.getSource().getPath();
    } else {
      if (action.opType != OpType.fileDeleted) {
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION,
            "Missing Source");
      }
      // for filedeletion during synchronize
      path = "serverOnly: " + action.rebelFile.getRemotePath();
    }

    if (action.opType == OpType.fileDeleted) {
      removedFiles.put(path, action);
    } else {
      changedFiles.put(path, action);
    }

    for (EventListener l : listeners) {
      l.fileAdded(action);
    }
  }

  /**
   * Attempts to commit the transaction and associated changes if the file
   * sync has not resulted in errors.
   *
   * @throws InterruptedException
   */
  public void uploadAndCommit() throws InterruptedException {

    try {
      boolean success = upload();
      if (success) {
        commit();
      } else {
        rollback();
      }
    } catch (RemotingException e) {
      log.error(e);
      for (EventListener l : listeners) {
        l.finished(false);
      }
      throw e;
    }
  }

  protected boolean upload() throws InterruptedException {

    boolean success = true;

    log.debug("Uploading removed files to " + url);
    success &= uploadList(removedFiles.values());

    log.debug("Uploading changed files");
    success &= uploadList(changedFiles.values());

    return success;
  }

  private boolean uploadList(Collection<RebelAction> items) throws InterruptedException {
    if (items.size() == 0) {
      return true; // Nothing to upload
    }

    ExecutorService uploadQueue = Executors.newFixedThreadPool(NR_THREADS);
    for (RebelAction action : items) {
      action.transaction = this;
      uploadQueue.execute(action);
    }
    uploadQueue.shutdown();
    while (true) {
      uploadQueue.awaitTermination(1L, TimeUnit.SECONDS);
      if (uploadQueue.isTerminated()) {
        return true;
      }
      if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
        List<Runnable> unfinished = uploadQueue.shutdownNow();
        log.warn("Number of skipped files due to cancel request: " + unfinished.size());
        return false;
      }
    }
  }

  protected void commit() {
    for (EventListener l : listeners) {
      l.commitStarting();
    }

    log.debug("Committing transaction");

    RemotingClient.RemotingHttpResponse resp = remotingClient.commitTransaction();

    String respCode = resp.getRebelResponse();
    if (!respCode.equals("OK")) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_COMMIT_FAILED,
          "Failed to commit: " + resp.getResponseMessage());
    }

    for (EventListener l : listeners) {
      l.commited(true);
      l.finished(true);
    }
  }

  protected void rollback() {
    for (EventListener l : listeners) {
      l.rollbackStarting();
    }

    log.warn("Rolling back transaction");

    RemotingClient.RemotingHttpResponse resp = remotingClient.rollbackTransaction();

    String respCode = resp.getRebelResponse();
    if (!respCode.equals("OK")) {
      String msg = resp.getResponseMessage();
      if (msg == null || msg.length() == 0) {
        msg = respCode;
      }
      throw new RemotingException(RemotingException.ErrorCode.ERR_ROLLBACK_FAILED,
          "Rollback failed: " + msg);
    }

    for (EventListener l : listeners) {
      l.rolledBack(true);
      l.finished(false);
    }
  }
}
