package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.transaction.RemoteStateManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One IDE module synced to remote servers: its configuration, the files waiting to be synced, and per server
 * the deployment id and the hashes of the files the server has. An IDE plug-in subclasses it for its modules.
 */
public abstract class BaseRemoteModule {

  private static final RemoteStateManager<String> remoteState = new RemoteStateManager<String>() {
  };

  private static final String SESSION_ID = UUID.randomUUID().toString();

  private final List<FileAction> filesForSync = new ArrayList<FileAction>();

  public abstract String getName();

  public abstract RemotingContext getContext();

  public abstract Configuration getConf();

  public abstract IdeModule getIdeModule();

  /**
   * @return whether files deleted locally are deleted on the server too
   */
  public abstract boolean getDeleteFilesOnSync();

  public String getLoggingPrefix() {
    return "[Project " + getName() + "] ";
  }

  public String getSessionId() {
    return SESSION_ID;
  }

  public String getDeploymentId(URI url) {
    return remoteState.getDeploymentId(getName(), url);
  }

  public void setDeploymentId(String deploymentId, URI url) {
    remoteState.setDeploymentId(getName(), url, deploymentId);
  }

  public Map<String, String> getHashCache(URI url) {
    return remoteState.getHashCache(getName(), url);
  }

  /**
   * @return headers added to the begin request, or null
   */
  public Map<String, String> getAdditionalHeaders() {
    return null;
  }

  public List<RemoteServerConfiguration> getRemoteServersForSync() {
    return getContext().getConfigurations().getRemoteServersForModule(getIdeModule());
  }

  /**
   * @return all local files under the directories of rebel.xml
   */
  public List<RebelFile> getManagedFiles() {
    List<RebelFile> files = new ArrayList<RebelFile>();
    for (Dir dir : getConf().getDirectories()) {
      files.addAll(new FileSystemBasedNavigator(dir).getFiles());
    }
    return files;
  }

  public synchronized List<FileAction> getFilesForSync() {
    return new ArrayList<FileAction>(filesForSync);
  }

  public synchronized void addFilesForSync(RebelFile file, OpType opType) {
    filesForSync.add(new FileAction(file, opType));
  }

  /**
   * Queues every managed file; those whose hash the server already has are skipped by the transaction.
   */
  public synchronized void collectFilesForSync() {
    filesForSync.clear();
    for (RebelFile file : getManagedFiles()) {
      filesForSync.add(new FileAction(file, OpType.fileModified));
    }
  }

  /**
   * @return a positive number when {@code a} is newer than {@code b}
   */
  public int compare(RebelFile a, RebelFile b) {
    if (a.getSource() instanceof FileSource && b.getSource() instanceof FileSource) {
      return Long.compare(((FileSource) a.getSource()).getFile().lastModified(), ((FileSource) b.getSource()).getFile().lastModified());
    }
    return 0;
  }

  public static class FileAction {
    public final RebelFile src;
    public final OpType opType;

    public FileAction(RebelFile src, OpType opType) {
      this.src = src;
      this.opType = opType;
    }
  }
}
