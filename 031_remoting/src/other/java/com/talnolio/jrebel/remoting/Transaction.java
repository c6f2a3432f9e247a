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
 * This class represents a single transaction in which we
 * send changed and removed resources to the remote server
 * and then commit or roll back the transaction.
 */
public class Transaction {

  private static final int NR_THREADS = 5;

  private String id;
  private Project project;
  private Map<String, RebelAction> changedFiles;
  private Map<String, RebelAction> removedFiles;
  private CancellationTrigger cancellationTrigger;

  /**
   * Transaction listeners
   */
  private final Set<EventListener> listeners = new HashSet<EventListener>();
  private Logger log = new BaseLogger();

  /**
   * Remoting client
   */
  private RemotingClient remotingClient;

  public Transaction(Project project) {
    this.project = project;
    this.log = project.getLogger();
    this.remotingClient = new RemotingClient(this);
    this.changedFiles = new HashMap<String, RebelAction>();
    this.removedFiles = new HashMap<String, RebelAction>();
  }

  public String getId() {
    return id;
  }


  public Project getProject() {
    return project;
  }

  /**
   * Sets the trigger that is polled while files are uploaded.
   * When it reports <code>true</code> from isAborted(), pending
   * uploads are cancelled.
   */
  public void setCancellationTrigger(CancellationTrigger trigger) {
    this.cancellationTrigger = trigger;
  }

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

  public RemotingClient getRemotingClient() {
    return remotingClient;
  }

  /**
   * Begins a new transaction and client optionally starts synchronizing its own copy
   * of project files immediately if server asks for synchronization
   */
  public void begin() {
    try {
      if (project.getRemoteUrl() == null) {
        throw new RemotingException("Project remote URL undefined");
      }

      // Notify listeners to get ready
      for (EventListener l : listeners) {
        l.transactionStarting();
      }

      log.echo("Connecting to " + project.getRemoteUrl());

      // Start the remote transaction
      RemotingClient.RemotingHttpResponse resp = remotingClient.beginTransaction();
      String respCode = resp.getRebelResponse();

      if ("SYNC_NEEDED".equals(respCode) || "OK".equals(respCode)) {
        id = resp.getTransactionId();
        if (id == null || id.length() == 0) {
          throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_TRANSACTION_ID, "Remote server did not return a transactionId");
        }
        if ("SYNC_NEEDED".equals(respCode)) {
          synchronize(resp);
        } else {
          log.echo("Project " + project.getName() + " is in sync");
        }
      } else {
        throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN, "Server responded with an error: " + resp.getResponseMessage());
      }

      for (EventListener l : listeners) {
        l.transactionStarted();
      }
    } catch (RemotingException e) {
      log.error(e);
      throw e;
    }
  }

  protected void synchronize(RemotingClient.RemotingHttpResponse resp) {
    log.debug("SYNC_NEEDED");
    for (EventListener l : listeners) {
      l.synchronizationStarting();
    }
    String deploymentId = resp.getDeploymentId();
    if (deploymentId == null || deploymentId.length() == 0) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_DEPLOYMENT_ID, "Remote server did not return a deploymentId");
    }
    project.setDeploymentId(deploymentId);
    Map<String, RebelAction> actions = Synchronizer.synchronize(this, resp.getResponseBody());
    for (Map.Entry<String, RebelAction> entry : actions.entrySet()) {
      addFile(entry.getValue());
    }
    for (EventListener l : listeners) {
      l.synchronizationFinished();
    }
  }

  /**
   * Adds file to upload.
   */
  public void addFile(Source src, OpType opType) {
    Map<String, RebelAction> syncList = (opType == OpType.fileDeleted) ? removedFiles : changedFiles;
    //check if file is already in syncList
    if (syncList.containsKey(src.getPath())) {
      log.debug(String.format("File %s is already in sync list", src.getPath()));
      return;
    }
    //check if file matches the path patterns. If it does, add it to uploads
    RebelFile f = project.getConf().getRebelFile(src);
    if (f == null) {
      // this is not an error, we can silently ignore this file
      log.debug(src.getPath() + " is not a managed resource");
      return;
    }
    if (opType != OpType.fileDeleted) {
      //check file hash to determine that it needs upload
      String fileHash = src.getHash();
      String cachedHash = project.getHashCache().get(src.getPath());
      if (fileHash.equals(cachedHash)) {
        log.debug(String.format("File %s is not modified, skipping upload", src.getPath()));
        return;
      } else {
        log.debug(String.format("File hashes differ: fileHash=%s cached=%s", fileHash, cachedHash));
      }
      //assume it will be eventually uploaded and no need to upload it again
      project.getHashCache().put(src.getPath(), fileHash);
    }
    addFile(new RebelAction(f, opType));
  }

  /**
   * Puts the action into the removed or changed list
   * and invokes fileAdded() for all listeners.
   */
  private void addFile(RebelAction action) {

    //file path or server-only path, used as the key in removedFiles and changedFiles
    String path;

    if (action.rebelFile.getSource() != null) {
      path = action.rebelFile.getSource().getPath();
    } else {
      if (action.opType == OpType.fileDeleted) {
        //this is a file added to remove queue for server only
        path = "serverOnly: " + action.rebelFile.getRemotePath();
      } else {
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, "Missing Source");
      }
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
   * Uploads all files, blocks until all files have been uploaded
   */
  public void uploadAndCommit() throws InterruptedException {
    try {
      //removed files
      log.debug("Uploading removed files");
      boolean success = true;
      success &= uploadList(removedFiles.values());
      log.debug("Uploading changed files");
      success &= uploadList(changedFiles.values());

      if (success) {
        commit();
      } else {
        rollback();
      }
    } catch (RemotingException e) {
      log.error(e);
      throw e;
    }
  }

  private boolean uploadList(final Collection<RebelAction> items) throws InterruptedException {
    if (items.size() == 0) {
      return true;
    }
    ExecutorService uploadQueue = Executors.newFixedThreadPool(NR_THREADS);
    //submit tasks
    for (RebelAction action : items) {
      action.transaction = Transaction.this;
      uploadQueue.execute(action);
    }
    uploadQueue.shutdown();
    //block until all files have been uploaded or job has been cancelled
    while (true) {
      uploadQueue.awaitTermination(1, TimeUnit.SECONDS);
      if (uploadQueue.isTerminated()) {
        return true;
      } else if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
        //shutdownNow() will terminate tasks immediately and return a list of aborted tasks
        List<Runnable> unfinished = uploadQueue.shutdownNow();
        log.warn("Number of skipped files due to cancel request: " + unfinished.size());
        return false;
      }
    }
  }

  /**
   * Commits the transaction on the remote server
   */
  private void commit() {
    for (EventListener l : listeners) {
      l.commitStarting();
    }
    log.debug("Committing transaction");
    RemotingClient.RemotingHttpResponse resp = remotingClient.commitTransaction();
    String respCode = resp.getRebelResponse();
    if (!respCode.equals("OK")) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_COMMIT_FAILED, "Failed to commit: " + resp.getResponseMessage());
    }
    for (EventListener l : listeners) {
      l.commited(true);
      l.finished(true);
    }
  }

  /**
   * Rolls back the transaction on the remote server
   */
  private void rollback() {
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
      throw new RemotingException(RemotingException.ErrorCode.ERR_ROLLBACK_FAILED, "Rollback failed: " + msg);
    }
    for (EventListener l : listeners) {
      l.rolledBack(true);
      l.finished(false);
    }
  }
}
