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
 * Represents a single remote project of the local project being synced. Defines
 * how to navigate to and read files in the local project.
 *
 */
public abstract class Project {

  /**
   * @return the assigned configuration
   */
  public abstract Configuration getConf();

  public abstract void setConf(Configuration conf);

  /**
   * @return the name of the project
   */
  public abstract String getName();

  /**
   * @return the remote project URL
   * @deprecated: use {@link #getRemoteUrls()} instead
   */
  @Deprecated
  public URL getRemoteUrl() {
    return null;
  }

  /**
   * @return the remote project URLs
   */
  public URL[] getRemoteUrls() {
    // The default wraps the single deprecated URL, so subclasses that only override getRemoteUrl
    // yield one entry.
    return new URL[]{getRemoteUrl()};
  }

  /**
   * @return remoting username
   */
  public abstract String getUsername();

  /**
   * @return remoting password
   */
  public abstract String getPassword();

  /**
   * Optional session (ie. cookie) for JRebel deployments.
   */
  public abstract String getSessionId();

  /**
   * Can be null
   *
   * Note: Use {@link #getDeploymentId(URL)}
   */
  @Deprecated
  public abstract String getDeploymentId();

  /**
   * Can be null
   */
  public String getDeploymentId(URL url) {
    // The default ignores the URL, so every remote URL shares one deployment id unless a subclass
    // overrides this.
    return getDeploymentId();
  }

  /**
   * Note: Use {@link #setDeploymentId(String, URL)}
   */
  @Deprecated
  public abstract void setDeploymentId(String deploymentId);

  /**
   * Can be null
   */
  public void setDeploymentId(String deploymentId, URL url) {
    // The default ignores the URL, so setting the id for one URL sets it for all.
    setDeploymentId(deploymentId);
  }

  /**
   * @return a Logger for the current Project
   */
  public abstract Logger getLogger();

  /**
   * @return a {@link FileNavigator} for scanning the local project
   */
  public abstract FileNavigator getFileProvider();

  /**
   * @return the private key
   */
  public abstract byte[] getPrivateKey();

  /**
   * @param key the private key
   */
  public abstract void setPrivateKey(byte[] key);

  /**
   * @return a Map that keeps track of which file hashes are known to the server
   * @deprecated - use {@link #getHashCache(URL)} instead
   */
  @Deprecated
  public abstract Map<String, String> getHashCache();

  /**
   * @return a Map that keeps track of which file hashes are known to the server
   */
  public Map<String, String> getHashCache(URL url) {
      // The default ignores the URL, so all remote URLs share a single hash cache unless
      // overridden.
      return getHashCache();
  }

  /**
   * @return the environmental options for the project
   */
  public abstract EnvironmentOptions getEnvironmentOptions();

  public abstract boolean getDeleteFilesOnSync();

  public abstract void setDeleteFilesOnSync(boolean deleteFilesOnSync);

  /**
   * Constructs a hash mapping of {@link RebelFile} objects.
   *
   * @return a Map in which the keys are local file paths and values are the derived
   *         RebelFile instances
   */
  public Map<String, RebelFile> getManagedFiles() {
    Configuration conf = getConf();
    getLogger().debug("Building file hashes");
    // Keyed by local path, so if several dirs map the same file, the later put replaces the
    // earlier one. Web links are processed after classpaths, so a web entry wins.
    Map<String, RebelFile> hashes = new HashMap<String, RebelFile>();
    for (Dir d : conf.getClassPaths()) {
      // A null prefix makes addRebelFiles create classpath entries.
      addRebelFiles(hashes, d, null);
    }
    getLogger().debug(conf.getWebPaths().toString());
    for (Link link : conf.getWebPaths()) {
      for (Dir d : link.dirs) {
        addRebelFiles(hashes, d, link.target);
      }
    }
    return hashes;
  }

  /**
   * Disregards any sources that:
   * - have no remote counterpart
   * - post remote {@link RebelFile} into a map keyed by the local file path
   * - use a remotePrefix if provided (for web resources)
   */
  protected void addRebelFiles(Map<String, RebelFile> hashes, Dir dir, String remotePrefix) {
    FileNavigator lister = getFileProvider();
    List<Source> files = lister.getFiles(dir.dirPath);
    for (Source s : files) {
      String remotePath = dir.matchPath(s.getPath());
      // Files for which the dir yields no remote path are skipped.
      if (remotePath == null) {
        continue;
      }

      RebelFile f;

      if (remotePrefix == null) {
        f = new RebelFile(s, remotePath, ResType.classpath);
      } else {
        // Paths under WEB-INF/classes/ or WEB-INF/lib/ are never added as web entries.
        if (!remotePath.startsWith("WEB-INF/classes/") && !remotePath.startsWith("WEB-INF/lib/")) {
          // Removes one leading slash, e.g. "/app/" + "css/a.css" gives "app/css/a.css". The
          // reassigned prefix stays stripped for the rest of the loop.
          if (remotePrefix.startsWith("/")) {
            remotePrefix = remotePrefix.substring(1);
          }

          f = new RebelFile(s, remotePrefix + remotePath, ResType.web);
        } else {
          continue;
        }
      }

      hashes.put(s.getPath(), f);
    }
  }

}
