/*
 * Supplies a project's remote settings (URLs, credentials, deployment ids, hash caches, keys) and
 * builds the map of local files it manages. Subclasses implement the abstract accessors. The
 * per-URL variants fall back to the URL-less deprecated ones, so a subclass that only implements
 * the old methods shares one deployment id and one hash cache across every URL. getManagedFiles
 * walks the configured class paths and web links through the file provider, and addRebelFiles
 * turns each matching file into a RebelFile keyed by its client path.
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
import java.util.Map;

public abstract class Project {
  public abstract Configuration getConf();
  public abstract void setConf(Configuration configuration);

  public abstract String getName();

  /**
   * @deprecated Use getRemoteUrls instead.
   */
  @Deprecated
  public URL getRemoteUrl() { return null; }
  /**
   * The default wraps the single deprecated URL in a one-element array, so unless a subclass
   * overrides either method the array holds one null element.
   */
  public URL[] getRemoteUrls() { return new URL[]{getRemoteUrl()}; }
  public abstract String getUsername();
  public abstract String getPassword();
  public abstract String getSessionId();

  /**
   * @deprecated Use getDeploymentId(url) instead.
   */
  @Deprecated
  public abstract String getDeploymentId();
  /**
   * Ignores the URL by default and delegates to the deprecated single-id accessor; the setter and
   * getHashCache(url) below follow the same pattern.
   */
  public String getDeploymentId(final URL url) { return getDeploymentId(); }
  /**
   * @deprecated Use setDeploymentId(deploymentId, url) instead.
   */
  @Deprecated
  public abstract void setDeploymentId(String deploymentId);
  public void setDeploymentId(final String deploymentId, final URL url) { setDeploymentId(deploymentId); }


  public abstract Logger getLogger();

  public abstract FileNavigator getFileProvider();

  public abstract byte[] getPrivateKey();
  public abstract void setPrivateKey(byte[] key);

  /**
   * @deprecated Use getHashCache(url) instead.
   */
  @Deprecated
  public abstract Map<String, String> getHashCache();

  public Map<String, String> getHashCache(final URL url) { return getHashCache(); }
  public abstract EnvironmentOptions getEnvironmentOptions();
  public abstract boolean getDeleteFilesOnSync();
  public abstract void setDeleteFilesOnSync(boolean del);

  public boolean isUsingIDELicense() {
    return false;
  }

  public boolean hasLicense() {
    throw new RuntimeException("Not implemented");
  }

  public Map<String, String> getAdditionalHeaders() {
    return null;
  }

  /**
   * Returns a map of all the managed files. Key is the path of the file on
   * the client machine and value is the RebelFile object representing the file on server.
   */
  public Map<String, RebelFile> getManagedFiles() {
    Configuration conf = getConf();
    getLogger().debug("Building file hashes");
    HashMap<String, RebelFile> map = new HashMap<String, RebelFile>();
    // Class-path directories are added first and web links second; because both write into the
    // same map keyed by client path, a file reached both ways ends up with its web mapping.
    for (Dir d : conf.getClassPaths()) {
      addRebelFiles(map, d, null);
    }
    getLogger().debug(conf.getWebPaths().toString());
    for (Link l : conf.getWebPaths()) {
      // Each link can hold several directories that all map under the same target web path.
      for (Dir d : l.dirs) {
        addRebelFiles(map, d, l.target);
      }
    }
    return map;
  }

  /**
   * A null webPath marks a class-path directory; any other value is the web target that matched
   * paths are placed under.
   */
  protected void addRebelFiles(Map<String, RebelFile> m, Dir d, String webPath) {
    for (Source s : getFileProvider().getFiles(d.dirPath)) {
      // A null result means the file falls outside this directory's match rules and is skipped.
      String matchPath = d.matchPath(s.getPath());
      if (matchPath == null) continue;
      RebelFile rf;
      if (webPath == null) {
        rf = new RebelFile(s, matchPath, ResType.classpath);
      } else {
        // Files under WEB-INF/classes/ or WEB-INF/lib/ are left out of web mappings.
        if (matchPath.startsWith("WEB-INF/classes/") || matchPath.startsWith("WEB-INF/lib/")) continue;
        String webPath_ = webPath;
        // Only the leading slash is removed before prefixing, so a target of "/app/" and a match
        // path of "css/a.css" give "app/css/a.css".
        if (webPath_.startsWith("/")) webPath_ = webPath_.substring(1);
        String path = webPath_ + matchPath;
        rf = new RebelFile(s, path, ResType.web);
      }
      m.put(s.getPath(), rf);
    }
  }
}
