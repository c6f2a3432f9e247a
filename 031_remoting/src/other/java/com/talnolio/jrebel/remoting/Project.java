/*
 * Holds the connection, key and sync settings of a remote deployment, and builds a map of every
 * local file the configuration manages. getManagedFiles walks the classpath Dirs and then each web
 * link's Dirs, and hands one shared map to addRebelFiles. That method lists the files under a Dir
 * from the file provider and keeps the ones the Dir maps to a remote path.
 */
package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a project deployed to a remote server
 */
public abstract class Project {

  public abstract Configuration getConf();
  public abstract void setConf(Configuration conf);
  public abstract String getName();
  public abstract URL getRemoteUrl();
  public abstract String getUsername();
  public abstract String getPassword();
  public abstract String getSessionId();
  public abstract String getDeploymentId();
  public abstract void setDeploymentId(String deploymentId);
  public abstract Logger getLogger();
  public abstract FileNavigator getFileProvider();
  public abstract byte[] getPrivateKey();
  public abstract void setPrivateKey(byte[] privateKey);

  /**
   * Stores the hashes of uploaded files
   */
  public abstract Map<String, String> getHashCache();
  public abstract EnvironmentOptions getEnvironmentOptions();
  public abstract boolean getDeleteFilesOnSync();
  public abstract void setDeleteFilesOnSync(boolean deleteOnSync);

  public Map<String, RebelFile> getManagedFiles() {
    Configuration conf = getConf();
    getLogger().debug("Building file hashes");
    HashMap<String, RebelFile> hashes = new HashMap<String, RebelFile>();
    for (Dir d : conf.getClassPaths()) {
      addRebelFiles(hashes, d, null);
    }
    getLogger().debug(conf.getWebPaths().toString());
    for (Link link : conf.getWebPaths()) {
      for (Dir d : link.dirs) {
        // A non-null prefix is what tells addRebelFiles to build web resources instead of
        // classpath ones.
        addRebelFiles(hashes, d, link.target);
      }
    }
    return hashes;
  }

  /**
   * Files under WEB-INF/classes/ or WEB-INF/lib/ are dropped only when they start the web remote
   * path. Example: prefix "/app/" with remote path "index.html" gives a web file at
   * "app/index.html".
   */
  protected void addRebelFiles(Map<String, RebelFile> hashes, Dir dir, String remotePrefix) {
    List<Source> files = getFileProvider().getFiles(dir.dirPath);
    for (Source s : files) {
      String remotePath = dir.matchPath(s.getPath());
      if (remotePath == null) {
        continue;
      }
      RebelFile f;
      if (remotePrefix == null) {
        f = new RebelFile(s, remotePath, ResType.classpath);
      } else {
        if (remotePath.startsWith("WEB-INF/classes/") || remotePath.startsWith("WEB-INF/lib/")) {
          continue;
        }
        //strip the leading slash from the prefix
        if (remotePrefix.startsWith("/")) {
          // Only one leading slash is removed. The parameter is reassigned, so later files in the
          // loop reuse the stripped prefix.
          remotePrefix = remotePrefix.substring(1);
        }
        f = new RebelFile(s, remotePrefix + remotePath, ResType.web);
      }
      // The key is the local path, so when a later Dir matches the same file, its entry replaces
      // the earlier one, and web entries can override classpath ones.
      hashes.put(s.getPath(), f);
    }
  }
}
