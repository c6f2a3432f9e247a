/*
 * Stores deployment IDs per project and per server URL. A concurrent outer map holds one cache per
 * project, and each cache maps a URL's string form to its ID; an ID never set reads as null.
 */
package com.talnolio.jrebel.remoting.transaction;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class DeploymentIdManager<T> {
  private final ConcurrentHashMap<T, ProjectDeploymentIdCache> projectDeploymentIdCache = new ConcurrentHashMap<T, ProjectDeploymentIdCache>();

  String getDeploymentId(@NotNull T project, @NotNull URI url) {
    return this.getProjectCache(project).getDeploymentId(url);
  }

  void setDeploymentId(@NotNull T project, @NotNull URI url, String deploymentId) {
    this.getProjectCache(project).setDeploymentId(url, deploymentId);
  }

  /**
   * putIfAbsent keeps one cache per project even under racing calls; a fresh cache is allocated
   * each time and discarded when one already exists.
   */
  private ProjectDeploymentIdCache getProjectCache(@NotNull T project) {
    ProjectDeploymentIdCache cache = new ProjectDeploymentIdCache();
    ProjectDeploymentIdCache cacheAdded = this.projectDeploymentIdCache.putIfAbsent(project, cache);
    return cacheAdded != null ? cacheAdded : cache;
  }

  private static class ProjectDeploymentIdCache {
    private final Map<String, String> cache = new HashMap<String, String>();

    private String getDeploymentId(@NotNull URI url) {
      return (String)this.cache.get(url.toString());
    }

    /**
     * A null ID may be stored and reads back the same as an ID that was never set.
     */
    private void setDeploymentId(@NotNull URI url, String deploymentId) {
      this.cache.put(url.toString(), deploymentId);
    }
  }
}
