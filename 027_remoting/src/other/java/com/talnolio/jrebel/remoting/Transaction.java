/*
 * Runs one sync transaction against a single remote URL. begin opens it on the server and, when
 * the server answers SYNC_NEEDED, queues the actions that Synchronizer derives from the downloaded
 * body. addFile queues local changes that are managed by the configuration and whose hash differs
 * from the cached one. uploadAndCommit then runs every queued action on a thread pool, deletions
 * before changes, and commits, or rolls back if cancelled. New file hashes wait in pendingHashes
 * and reach the project's per-URL hash cache only after a successful commit.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.log.BaseLogger;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.net.RemotingClient;

import java.io.File;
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
 * A transaction is a set of resource modifications. Transactions can be rolled
 * back, unless they are committed.
 *
 */
public class Transaction implements TransactionInterface {
  /**
   * Pool size used for each uploaded list; deletions and changes each get their own pool.
   */
  private static final int NR_THREADS = 5;
  private String id;
  private Project project;
  private URL url;

  /**
   * Queued upload actions keyed by client path, or by a "serverOnly: " key for server-side
   * deletions; the matching set holds the underlying File objects so the same file cannot be
   * queued twice under different paths.
   */
  private final Map<String, RebelAction> changedFiles;
  private final Set<File> changedFilesSet;

  private final Map<String, RebelAction> removedFiles;
  private final Set<File> removedFilesSet;

  private CancellationTrigger cancellationTrigger;

  /**
   * Hashes of files queued for upload, copied into the hash cache only when commit succeeds.
   */
  private final Map<String, String> pendingHashes = new HashMap<String, String>();
  
  private final Set<EventListener> listeners = new HashSet<EventListener>();
  /**
   * The constructor replaces this default with the project's logger.
   */
  private Logger log = new BaseLogger();
  private RemotingClient remotingClient;

  public Transaction(Project project) {
    this(project, null);
  }

  public Transaction(Project project, URL url) {
    this.project = project;
    // With no URL given, the project's deprecated single remote URL is used, which may still be
    // null; begin rejects a null URL.
    this.url = (url != null ? url : project.getRemoteUrl());
    this.log = project.getLogger();
    remotingClient = new RemotingClient(this);
    
    changedFiles = new HashMap<String, RebelAction>();
    changedFilesSet = new HashSet<File>();
    removedFiles = new HashMap<String, RebelAction>();
    removedFilesSet = new HashSet<File>();
  }

  public String getId() { return id; }
  public Project getProject() {
    return project;
  }

  @Override
  public void setCancellationTrigger(CancellationTrigger cancellationTrigger) {
    this.cancellationTrigger = cancellationTrigger;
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

  /**
   * Deployment ids are stored on the project per URL, so each transaction in a group keeps its
   * own.
   */
  public String getDeploymentId() { return getProject().getDeploymentId(url); }
  public void setDeploymentId(final String deploymentId) {
    getProject().setDeploymentId(deploymentId, url);
  }

  public RemotingClient getRemotingClient() {
    return remotingClient;
  }

  /**
   * Any RemotingException raised here is logged and rethrown, and transactionStarted fires only
   * when the whole sequence succeeds.
   */
  public void begin() {
    String response;
    try {
      if (url == null) throw new RemotingException("Project remote URL undefined");
      for (EventListener l : listeners) l.transactionStarting();
      this.log.echo("Connecting to " + url);
      RemotingClient.RemotingHttpResponse remotingResponse = remotingClient.beginTransaction();
      response = remotingResponse.getRebelResponse();
      // Only OK and SYNC_NEEDED continue; ERR_UNKNOWN_REBEL_ID, a missing response code and any
      // other code each map to a different error code.
      if (!"SYNC_NEEDED".equals(response) && !"OK".equals(response)) {
        if ("ERR_UNKNOWN_REBEL_ID".equals(response)) {
          throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_ID, "Cannot find such project on the remote server. Maybe it is not deployed, or project\'s id in rebel-remote.xml file is different.");
        } else if (response == null) {
          throw new RemotingException(RemotingException.ErrorCode.NO_REMOTING, "Server responded with an error. It is possible that remoting is not activated on the server.");
        } else {
          String message = remotingResponse.getResponseMessage();
          if (message == null) message = "<null>";
          String errorCode = (response == null) ? "[<null>]" : "[" + response + "]";
          message += errorCode;
          throw new RemotingException(RemotingException.ErrorCode.ERR_UNKNOWN, "Server responded with an error: " + message);
        }
      }
      // The transaction id is read for both accepted responses and must be non-empty before any
      // synchronization runs.
      id = remotingResponse.getTransactionId();
      if (id == null || id.length() == 0) {
        throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_TRANSACTION_ID, "Remote server did not return a transactionId");
      }
  
      if ("SYNC_NEEDED".equals(response)) {
        synchronize(remotingResponse);
      } else {
        this.log.echo("Project " + this.project.getName() + " is in sync");
      }
  
      for (EventListener l : listeners) l.transactionStarted();
    } catch (RemotingException e) {
      log.error(e);
      throw e;
    }
  }

  /**
   * Handles SYNC_NEEDED by storing the returned deployment id and queuing the actions built from
   * the response body.
   */
  protected void synchronize(RemotingClient.RemotingHttpResponse remotingResponse) {
    log.debug("SYNC_NEEDED");
    
    for (EventListener l : listeners) l.synchronizationStarting();
    
    String deploymentId = remotingResponse.getDeploymentId();
    if (deploymentId == null || deploymentId.length() == 0) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_DEPLOYMENT_ID, "Remote server did not return a deploymentId");
    }

    // The deployment id is stored before the response body is handed to Synchronizer.
    this.setDeploymentId(deploymentId);
    
    byte[] downloadedBytes = remotingResponse.getResponseBody();
    Map<String, RebelAction> actions = Synchronizer.synchronize(this, downloadedBytes);
    for (Map.Entry<String, RebelAction> file : actions.entrySet()) {
      // Goes straight to the private addFile, so these actions skip the managed-file and hash
      // checks of the public addFile.
      addFile(file.getValue());
    }
    
    for (EventListener l : listeners) l.synchronizationFinished();
  }

  public URL getUrl() {
    return this.url;
  }

  @Override
  public AddFileResult addFile(Source source, OpType opType) {
    // Deletions and other operations are tracked separately, so a path can be queued once in each
    // map.
    Map<String, RebelAction> changesMap = (opType == OpType.fileDeleted)? removedFiles : changedFiles;
    if (changesMap.containsKey(source.getPath())) {
      log.debug(String.format("File %s is already in sync list", source.getPath()));
      return AddFileResult.ALREADY_IN_TRANSACTION;
    }

    RebelFile rebelFile = project.getConf().getRebelFile(source);
    if (rebelFile == null) {
      log.debug(source.getPath() + " is not a managed resource");
      return AddFileResult.NOT_MANAGED;
    }
    
    if (opType != OpType.fileDeleted) {
      String fileHash = source.getHash(); 
      if (fileHash == null) {
        log.debug(String.format("Detected null hash for file %s", source.getPath()));
      }
      // The cached hash belongs to this transaction's URL; a null file hash never matches, so such
      // a file is always uploaded.
      String hash = project.getHashCache(url).get(source.getPath());
  
      if (fileHash != null && fileHash.equals(hash)) {
        log.debug(String.format("File %s is not modified, skipping upload", source.getPath()));
        return AddFileResult.NOT_CHANGED;
      }
      
      log.debug(String.format("File hashes differ: fileHash=%s cached=%s", fileHash, hash));
      // Recorded as pending rather than cached, so a failed or rolled-back transaction leaves the
      // cache as it was and the file is offered again next time.
      if (fileHash != null) pendingHashes.put(source.getPath(), fileHash);
    }
    
    addFile(new RebelAction(rebelFile, opType));
    return AddFileResult.OK;
  }
  
  /**
   * Only FileSource actions with a non-null File can be detected as duplicates; every other source
   * is reported as absent.
   */
  private boolean isFileAlreadyPresentedAtSet(final RebelAction action, final Set<File> files) {
    if (action == null) return false;
    
    Source source = action.rebelFile.getSource();
    
    if (source instanceof FileSource) {
      File file = ((FileSource) source).getFile();
      if (file == null) return false;
      return files.contains(file);
    }
    
    return false;
  }
  
  private void addFileToSet(final RebelAction action, final Set<File> files) {
    if (action == null) return;
    
    Source source = action.rebelFile.getSource();
    
    if (source instanceof FileSource) {
      File file = ((FileSource) source).getFile();
      if (file == null) return;
      else files.add(file);
    }
  }

  /**
   * Keys the action by its source path; a deletion without a local source, such as one coming from
   * synchronization, is keyed by "serverOnly: " plus its remote path, and any other action without
   * a source is rejected.
   */
  private void addFile(RebelAction action) {
    String path;
    if (action.rebelFile.getSource() != null) {
      path = action.rebelFile.getSource().getPath();
    } else if (action.opType == OpType.fileDeleted) {
      path = "serverOnly: " + action.rebelFile.getRemotePath();
    } else {
      throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION, "Missing Source");
    }
    
    if (action.opType == OpType.fileDeleted) {
      if (!isFileAlreadyPresentedAtSet(action, removedFilesSet)) {
        removedFiles.put(path, action);
        addFileToSet(action, removedFilesSet);
      } else {
        log.debug("Rejected duplicated action to a removed file [" + action + ']');
      }
    } else {
      if (!isFileAlreadyPresentedAtSet(action, changedFilesSet)) {
        changedFiles.put(path, action);
        addFileToSet(action, changedFilesSet);
      } else {
        log.debug("Rejected duplicated action to a modified file [" + action + ']');
      }
    }
    
    // Listeners are notified even when the action was rejected above as a duplicate.
    for (EventListener l : listeners) l.fileAdded(action);
  }

  @Override
  public void uploadAndCommit() throws InterruptedException {
	// RemotingExceptions from upload, commit or rollback are logged here and not passed to the
	// caller.
	try {
      if (upload()) {
        commit();
      } else {
        rollback();
      }
	} catch (RemotingException e) {
	  log.error(e);
	}
  }

  /**
   * @return true if upload was successful
   */
  protected boolean upload() throws InterruptedException {
    log.debug("Uploading removed files to " + url);
    boolean result = true;
    // The non-short-circuit &= means the changed list is still started after the removed list
    // returns false.
    result &= uploadList(removedFiles.values());
    log.debug("Uploading changed files");
    result &= uploadList(changedFiles.values());
    return result;
  }

  /**
   * @return true if upload was successful
   */
  private boolean uploadList(final Collection<RebelAction> actionList) throws InterruptedException {
    // An empty list counts as success without creating a thread pool.
    if (actionList.size() == 0) {
    	return true;
    } else {
      ExecutorService threadPool = Executors.newFixedThreadPool(NR_THREADS);
      for (RebelAction a : actionList) {
        // Each action gets a reference to this transaction before it is submitted to the pool.
        a.transaction = this;
        threadPool.execute(a);
      }
      // shutdown lets queued tasks finish; the loop then checks once per second for completion or
      // a cancellation request.
      threadPool.shutdown();
      while (true) {
    	threadPool.awaitTermination(1L, TimeUnit.SECONDS);
        if (threadPool.isTerminated()) {
          return true;
        } else if (cancellationTrigger != null && cancellationTrigger.isAborted()) {
          // shutdownNow returns the tasks that never started; tasks already running are not
          // counted, and the method returns false.
          List<Runnable> unprocessedTasks = threadPool.shutdownNow();
          log.warn("Number of skipped files due to cancel request: " + unprocessedTasks.size());
          return false;
        }
      }
    }
  }

  /**
   * A response other than "OK" raises ERR_COMMIT_FAILED and leaves the hash cache untouched.
   */
  protected void commit() {
    for (EventListener l : listeners) l.commitStarting();
    log.debug("Committing transaction");
    RemotingClient.RemotingHttpResponse rsp = remotingClient.commitTransaction();
    if (rsp.getRebelResponse().equals("OK")) {
      for (Map.Entry<String, String> e : pendingHashes.entrySet()) {
        // After this, the public addFile reports these files as NOT_CHANGED until their content
        // changes again.
        project.getHashCache(url).put(e.getKey(), e.getValue());
      }
      for (EventListener l : listeners) {
        l.commited(true);
        l.finished(true);
      }
    } else {
      throw new RemotingException(RemotingException.ErrorCode.ERR_COMMIT_FAILED, "Failed to commit: " + rsp.getResponseMessage());
    }
  }

  protected void rollback() {
    for (EventListener l : listeners) l.rollbackStarting();
    log.warn("Rolling back transaction");
    RemotingClient.RemotingHttpResponse rsp = remotingClient.rollbackTransaction();
    String rebelResponse = rsp.getRebelResponse();
    if (rebelResponse.equals("OK")) {
      for (EventListener l : listeners) {
        l.rolledBack(true);
        l.finished(false);
      }
    } else {
      String msg = rsp.getResponseMessage();
      // Falls back to the server's response code when no message text came back.
      if (msg == null || msg.length() == 0) msg = rebelResponse;
      throw new RemotingException(RemotingException.ErrorCode.ERR_ROLLBACK_FAILED, "Rollback failed: " + msg);
    }
  }
}
