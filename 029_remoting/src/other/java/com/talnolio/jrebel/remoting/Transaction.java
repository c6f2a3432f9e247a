/*
 * Carries out one synchronization of a project to one remote server. synchronize() runs begin,
 * then addFileActionsToTransaction, then upload, and finishes with either commit or rollback.
 * begin asks the server whether a sync is needed and obtains a transaction id; when the server
 * answers SYNC_NEEDED, the actions it reports as differing are added. Actions are held in two maps
 * keyed by remote path, one for changes and one for deletions, and are uploaded in parallel before
 * the commit. New file hashes are held in pendingHashes and copied into the project's per-URL hash
 * cache only after a successful commit. Any failure inside synchronize() is stored instead of
 * thrown, and is read through getException and getErrorCode.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.io.Synchronizer;
import com.talnolio.jrebel.remoting.log.Logger;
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

import org.jetbrains.annotations.Nullable;

public class Transaction{
  private static final Logger log = Logger.getInstance();
  /**
   * Size of the thread pool each uploadList call creates for running upload actions in parallel.
   */
  private static final int NR_THREADS = 5;

  /**
   * Assigned by begin from the server response; it stays null until begin succeeds.
   */
  private String id;

  private Project project;

  /**
   * Keyed by the file's remote path, so a newer action for the same path replaces the older one.
   */
  private final Map<String, RebelAction> changedFileMap;
  private final Map<String, RebelAction> removedFileMap;
  /**
   * Maps the local source path to its new hash. These entries are only promoted to the project's
   * hash cache by commit, so a failed or rolled-back transaction leaves the cache unchanged and
   * the same files differ again on the next sync.
   */
  private final Map<String, String> pendingHashes = new HashMap<String, String>();

  private CancellationTrigger cancellationTrigger;

  private final Set<EventListener> listeners = new HashSet<EventListener>();
  /**
   * Written by synchronize() on failure and read by other objects, such as the sync operation's
   * notifications; volatile makes the write visible to the thread that reads it.
   */
  private volatile Throwable failureException;

  private RemotingClient remotingClient;
  private final RemoteServerConfiguration remoteServer;

  private long uploadBeginTime;

  /**
   * A null configuration falls back to the project's single remote server, and if there is none
   * the constructor throws. Every transaction starts with a metrics listener registered.
   */
  public Transaction(Project project, RemoteServerConfiguration remoteServerConf){
    this.project = project;

    if(remoteServerConf != null){
      remoteServer = remoteServerConf;
    }else{
      //Getting default remote server to do rebel-remote sync
      remoteServer = project.getSingleRemoteServer();
      if(remoteServer == null){
        throw new IllegalStateException("Cannot begin transaction - no remote server configured");
      }
    }

    remotingClient = new RemotingClient(this);
    changedFileMap = new HashMap<String, RebelAction>();
    removedFileMap = new HashMap<String, RebelAction>();

    addListener(new RemotingMetricsTransactionListener(this));
  }

  public String getId(){
    return id;
  }

  public Project getProject(){
    return project;
  }

  public void setCancellationTrigger(CancellationTrigger cancellationTrigger){
    this.cancellationTrigger = cancellationTrigger;
  }

  public void addListener(EventListener listener){
    listeners.add(listener);
  }

  public Set<EventListener> getEventListeners(){
    return listeners;
  }

  /**
   * Deployment IDs are stored on the project per server URL, so one project can hold a different
   * ID for each server.
   */
  public String getDeploymentId(){
    return getProject().getDeploymentId(getUrl());
  }

  public void setDeploymentId(String deploymentId){
    getProject().setDeploymentId(deploymentId, getUrl());
  }

  public RemotingClient getRemotingClient(){
    return remotingClient;
  }

  public RemoteServerConfiguration getRemoteServer(){
    return remoteServer;
  }

  @Nullable
  public Throwable getException(){
    return failureException;
  }

  public boolean hasException(){
    return failureException != null;
  }

  @Nullable
  public RemotingException.ErrorCode getErrorCode(){
    Throwable throwable = getException();
    if(throwable != null && throwable instanceof RemotingException){
      return ((RemotingException)throwable).getErrorCode();
    }else{
      return null;
    }
  }

  /**
   * Rejects a null URL first, before any listener is notified or the server is contacted. The
   * server reply then decides the path: SYNC_NEEDED and OK proceed, and every other reply becomes
   * a RemotingException with a matching error code.
   */
  public void begin(){
    try{
      if(getUrl() == null){
        throw new RemotingException(RemotingException.ErrorCode.INVALID_URL);
      }
      for(EventListener listener : listeners){
        listener.transactionStarting();
      }
      log.info(getLoggingPrefix() + "Connecting to server to sync project");
      RemotingClient.RemotingHttpResponse response = remotingClient.beginTransaction();

      String resp = response.getRebelResponse();

      if(!"SYNC_NEEDED".equals(resp) && !"OK".equals(resp)){

        if("ERR_DUPLICATE_DEPLOYMENT_ID".equals(resp)){
          log.error(
              getLoggingPrefix() +
              "Error: Multiple deployments on remote server have identical remote module IDs. Top-level module IDs should not match! Set module IDs to unique values by editing rebel-remote.xml in the IDE, then redeploy the module.");
          throw new RemotingException(RemotingException.ErrorCode.ERR_DUPLICATE_DEPLOYMENT_ID, response.getServerVersion());
        }else if("ERR_UNKNOWN_REBEL_ID".equals(resp)){
          log.warn(
              getLoggingPrefix() +
              "Warning: Cannot find project on remote server. Maybe it is not deployed, or project's ID in rebel-remote.xml is different on the server.");
          throw new RemotingException(getLoggingPrefix(), RemotingException.ErrorCode.ERR_UNKNOWN_REBEL_ID, response.getServerVersion());
        }else if("ERROR".equals(resp) && "No valid license.".equals(response.getResponseMessage())){
          log.error(
              getLoggingPrefix() + "Error: No valid license on IDE (client) side. Activate and try again.");
          throw new RemotingException(RemotingException.ErrorCode.ERR_NO_VALID_LICENSE, response.getServerVersion());
        }else if("ERR_ENCRYPTION_NOT_ENABLED".equals(resp)){
          throw RemotingException.fromServerResponse(resp, response.getResponseMessage(), response.getServerVersion());
        }else{
          // The combined text is only logged; for example, the message "bad request" with the code
          // ERROR logs as "bad request[ERROR]", while the thrown exception is built from the raw
          // values.
          String msg = response.getResponseMessage();
          if(msg == null){
            msg = "<null>";
          }
          String err;
          if(resp == null){
            err = "[<null>]";
          }else{
            err = "[" + resp + "]";
          }
          msg += err;
          log.error(getLoggingPrefix() + "Server responded with an error: " + msg);
          throw RemotingException.fromServerResponse(resp, response.getResponseMessage(), response.getServerVersion());
        }
      }

      id = response.getTransactionId();
      // An empty id is treated the same as a missing one, so the steps that follow always have an
      // id to use.
      if(id == null || id.length() == 0){
        log.error("Error: remote server did not return a transactionId");
        throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_TRANSACTION_ID);
      }

      if("SYNC_NEEDED".equals(resp)){
        synchronize(response);
      }else{
        log.info(getLoggingPrefix() + "Project is in sync");
      }

      for(EventListener listener : listeners){
        listener.transactionStarted();
      }
    }catch(RemotingException e){
      log.error(getLoggingPrefix() + "Synchronization failed!");
      log.error(e.getMessage());
      throw e;
    }
  }

  /**
   * Every Throwable is caught and stored in failureException, so callers learn the outcome from
   * getException rather than from an exception. Files the project has queued are added after
   * begin, so they join any actions the server reported.
   */
  public void synchronize(){
    try{
      begin();
      addFileActionsToTransaction();
      if(upload()){
        commit();
      }else{
        rollback();
      }
    }catch(Throwable t){
      log.error(getLoggingPrefix() + "Got exception:");
      log.error(t);
      failureException = t;
    }
  }

  /**
   * Each file passes through addFile(Source, OpType), so unmanaged, unchanged or duplicate files
   * are filtered there.
   */
  protected void addFileActionsToTransaction(){
    List<Project.FileAction> filesToBeSynced = project.getFilesForSync();
    for(Project.FileAction fileAction : filesToBeSynced){
      addFile(fileAction.src, fileAction.opType);
    }
  }

  /**
   * The deployment ID must be stored before Synchronizer runs, because it is kept per URL on the
   * project. Each returned action goes straight to addFile(RebelAction), which skips the hash
   * checks that the Source-based overload makes.
   */
  protected void synchronize(RemotingClient.RemotingHttpResponse response){
    log.debug("SYNC_NEEDED");
    for(EventListener listener : listeners){
      listener.synchronizationStarting();
    }

    String deploymentId = response.getDeploymentId();
    if(deploymentId == null || deploymentId.length() == 0){
      log.error(getLoggingPrefix() + "Remote server did not return a deploymentId");
      throw new RemotingException(RemotingException.ErrorCode.ERR_MISSING_DEPLOYMENT_ID);
    }
    setDeploymentId(deploymentId);

    logUsedDirectories();

    Map<Source, RebelAction> syncActions = Synchronizer.synchronize(this, response.getResponseBody());
    for(Map.Entry<Source, RebelAction> entry : syncActions.entrySet()){
      RebelAction action = entry.getValue();
      addFile(action);
    }
    for(EventListener listener : listeners){
      listener.synchronizationFinished();
    }
  }

  private void logUsedDirectories(){
    Configuration conf = project.getConf();
    logDirPaths(conf.getClassPaths());

    for(Link link : conf.getWebPaths()){
      logDirPaths(link.dirs);
    }
  }

  private void logDirPaths(List<Dir> dirs){
    for(Dir dir : dirs){
      log.info(getLoggingPrefix() + "'" + dir.getDirPath() + "' will be used for uploading");
    }
  }

  /**
   * Returns null when the server has no URI or the URI cannot be converted; begin turns that null
   * into INVALID_URL.
   */
  public URL getUrl(){
    if(remoteServer.getUrl() != null){
      try{
        return remoteServer.getUrl().toURL();
      }catch(MalformedURLException e){
        log.warn("Failed to convert URI [" + remoteServer.getUrl() + "]");
        return null;
      }
    }
    return null;
  }

  /**
   * Returns true when the new event should be skipped. If the path is absent from both maps it
   * returns false. An add that follows a pending delete drops the delete and returns false. A
   * non-delete whose file compares newer than the queued change drops the old change and returns
   * false. Every other case returns true, including a delete arriving while a change is queued, so
   * that delete is ignored.
   */
  private boolean isAlreadyInList(RebelFile rebelFile, OpType type){
    String relativePath = rebelFile.getRemotePath();

    if(removedFileMap.containsKey(relativePath) || changedFileMap.containsKey(relativePath)){

      log.debug("File '" + relativePath + "' is already in sync list");

      if(type == OpType.fileAdded){
        // file has been added after delete event
        // need to remove previous delete request
        if(!changedFileMap.containsKey(relativePath) && removedFileMap.containsKey(relativePath)){
          log.debug("removing 'delete' event");
          removedFileMap.remove(relativePath);
          // now we need to upload
          return false;
        }
      }

      if(type != OpType.fileDeleted){
        // let's check last modified date of file, if it is more recent
        // then we need to upload file again
        if(changedFileMap.containsKey(relativePath)){
          RebelAction oldAction = changedFileMap.get(relativePath);

          int comp = project.compare(rebelFile, oldAction.rebelFile);
          if(comp > 0){
            log.debug("removing 'modified' event");
            changedFileMap.remove(relativePath);
            // upload new version of file
            return false;
          }
        }
      }

      return true;
    }else{
      return false;
    }
  }

  /**
   * The checks run in this order: managed mapping, already queued, then hash. A delete skips the
   * hash check, since there is no content to compare. A non-delete whose hash equals the cached
   * hash for this server URL returns NOT_CHANGED.
   */
  public AddFileResult addFile(Source src, OpType opType){

    RebelFile rebelFile = project.getConf().getRebelFile(src);

    if(rebelFile == null){
      log.debug("'" + src.getPath() + "' is not a managed resource");
      return AddFileResult.NOT_MANAGED;
    }

    if(isAlreadyInList(rebelFile, opType)){
      return AddFileResult.ALREADY_IN_TRANSACTION;
    }

    if(opType != OpType.fileDeleted){
      String fileHash = src.getHash();
      if(fileHash == null){
        log.debug("Detected null hash for file '" + src.getPath() + "'");
        return AddFileResult.NOT_CHANGED;
      }
      String cachedHash = project.getHashCache(getUrl()).get(src.getPath());
      if(fileHash.equals(cachedHash)){
        log.debug("File '" + src.getPath() + "' is not modified, skipping upload");
        return AddFileResult.NOT_CHANGED;
      }else{
        log.debug(String.format("File hashes differ: fileHash=%s cached=%s", fileHash, cachedHash));
      }
      // The hash is recorded before the action is queued, and it stays pending until commit.
      pendingHashes.put(src.getPath(), fileHash);
    }

    addFile(new RebelAction(rebelFile, opType));
    return AddFileResult.OK;
  }

  /**
   * Relies on RebelAction equality, scanning the map's values one by one.
   */
  private boolean isFileAlreadyPresent(RebelAction newAction, Collection<RebelAction> rebelFiles){
    return newAction != null && rebelFiles.contains(newAction);
  }

  private void addFile(RebelAction action){
    final String fpath;
    // Actions from the server may have no local Source; that is accepted only for deletions of
    // files that exist only on the server.
    if(action.rebelFile.getSource() != null){
      fpath = action.rebelFile.getSource().getPath();
    }else{
      if(action.opType != OpType.fileDeleted){
        log.error(getLoggingPrefix() + "Error: missing Source");
        throw new RemotingException(RemotingException.ErrorCode.IO_EXCEPTION);
      }
      fpath = "serverOnly: " + action.rebelFile.getRemotePath();
    }

    if(action.opType == OpType.fileDeleted){
      // Deletions are dropped altogether unless the project enables deleting files on sync.
      if(project.getDeleteFilesOnSync()){
        if(!isFileAlreadyPresent(action, removedFileMap.values())){
          removedFileMap.put(action.rebelFile.getRemotePath(), action);
        }else{
          log.debug("Rejected duplicated action to a removed file [" + action + ']');
        }
      }
    }else{
      if(!isFileAlreadyPresent(action, changedFileMap.values())){
        changedFileMap.put(action.rebelFile.getRemotePath(), action);
      }else{
        log.debug("Rejected duplicated action to a modified file [" + action + ']');
      }
    }

    // Listeners hear fileAdded even when the action was rejected as a duplicate or dropped by the
    // delete setting.
    for(EventListener listener : listeners){
      listener.fileAdded(action);
    }
  }

  /**
   * Unlike synchronize(), a RemotingException here is only logged and not stored, so getException
   * does not report it. An InterruptedException still propagates to the caller.
   */
  public void uploadAndCommit() throws InterruptedException{
    try{
      if(upload()){
        commit();
      }else{
        rollback();
      }
    }catch(RemotingException e){
      log.error(e);
    }
  }

  protected boolean upload() throws InterruptedException{
    uploadBeginTime = System.currentTimeMillis();
    log.debug("Uploading removed files to " + getUrl());
    // Deletions are uploaded before changes. The non-short-circuit &= means the changed files are
    // still uploaded even when the removal pass returns false.
    boolean allUploadsOK = uploadList(removedFileMap.values());
    log.debug("Uploading changed files");
    allUploadsOK &= uploadList(changedFileMap.values());
    return allUploadsOK;
  }

  /**
   * An empty collection returns true without creating a pool. Each action is given this
   * transaction before it runs. The pool is polled once per second. The result is false only when
   * the cancellation trigger reports an abort, at which point shutdownNow interrupts running
   * actions and returns the ones never started. Otherwise the method returns true once every
   * action has run.
   */
  private boolean uploadList(Collection<RebelAction> rebelActions) throws InterruptedException{
    if(rebelActions.size() == 0){
      return true;
    }

    final ExecutorService execService = Executors.newFixedThreadPool(NR_THREADS);

    for(RebelAction action : rebelActions){
      action.transaction = this;
      execService.execute(action);
    }

    execService.shutdown();
    while(true){
      execService.awaitTermination(1, TimeUnit.SECONDS);
      if(execService.isTerminated()){
        return true; // all uploads get to the end without termination
      }else if(cancellationTrigger != null && cancellationTrigger.isAborted()){

        List<Runnable> halfwayTabs = execService.shutdownNow();
        log.warn("Number of skipped files due to cancel request: " + halfwayTabs.size());
        return false; // upload canceled
      }
    }
  }

  protected void commit(){
    for(EventListener listener : listeners){
      listener.commitStarting();
    }

    log.debug("Committing transaction");
    RemotingClient.RemotingHttpResponse response = remotingClient.commitTransaction();
    // A non-OK reply throws before the hash cache is updated, so the pending hashes are not
    // stored.
    if(!response.getRebelResponse().equals("OK")){
      log.error("Failed to commit: " + response.getResponseMessage());
      throw new RemotingException(getLoggingPrefix(), RemotingException.ErrorCode.ERR_COMMIT_FAILED);
    }

    // Written under this server's URL, so later addFile calls for the same server skip files whose
    // hash is unchanged.
    for(Map.Entry<String, String> entry : pendingHashes.entrySet()){
      project.getHashCache(getUrl()).put(entry.getKey(), entry.getValue());
    }
    pendingHashes.clear();

    // Each listener receives commited(true) and then finished(true).
    for(EventListener listener : listeners){
      listener.commited(true);
      listener.finished(true);
    }

    long now = System.currentTimeMillis();
    log.info(getLoggingPrefix() + "Upload succeeded in " + (now - uploadBeginTime) + " ms");
  }

  protected void rollback(){
    for(EventListener listener : listeners){
      listener.rollbackStarting();
    }
    log.warn(getLoggingPrefix() + "Rolling back transaction");
    RemotingClient.RemotingHttpResponse response = remotingClient.rollbackTransaction();

    String code = response.getRebelResponse();
    if(!code.equals("OK")){
      String msg = response.getResponseMessage();
      // An empty or missing message falls back to the response code, so the log always names a
      // reason. On failure the method throws before listeners receive rolledBack or finished.
      if(msg == null || msg.length() == 0){
        msg = code;
      }
      log.error(getLoggingPrefix() + "Rollback failed: " + msg);
      throw new RemotingException(RemotingException.ErrorCode.ERR_ROLLBACK_FAILED);
    }
    for(EventListener listener : listeners){
      listener.rolledBack(true);
      listener.finished(false);
    }
  }

  /**
   * These counts let the sync operation decide whether a transaction actually sent anything.
   */
  protected int getRemovedFilesSize(){
    return removedFileMap.size();
  }

  protected int getChangedFilesSize(){
    return changedFileMap.size();
  }

  /**
   * Produces, for example, "[Project shop, server staging] ", using the server's name, or its URL
   * when no name is set.
   */
  public String getLoggingPrefix(){
    return String.format("[Project %s, server %s] ", project.getName(), remoteServer.getNameOrUrl());
  }

}
