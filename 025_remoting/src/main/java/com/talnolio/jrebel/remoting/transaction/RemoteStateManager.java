/*
 * Gives one entry point to the per-project hash caches and deployment IDs, each kept by its own
 * manager keyed by project and server URL.
 */
package com.talnolio.jrebel.remoting.transaction;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RemoteStateManager<T> {
  private final HashCacheManager<T> hashCacheManager = new HashCacheManager<T>();
  private final DeploymentIdManager<T> deploymentIdManager = new DeploymentIdManager<T>();

  public Map<String, String> getHashCache(@NotNull T project, @NotNull URI url) {
    return this.hashCacheManager.getCache(project, url);
  }

  /**
   * Clears only the hash caches; deployment IDs for the project are kept.
   */
  public void removeHashCache(T project) {
    this.hashCacheManager.remove(project);
  }

  public String getDeploymentId(@NotNull T project, @NotNull URI url) {
    return this.deploymentIdManager.getDeploymentId(project, url);
  }

  /**
   * Passing null makes later getDeploymentId calls return null, as if no ID had been set.
   */
  public void setDeploymentId(@NotNull T project, @NotNull URI url, @Nullable String deploymentId) {
    this.deploymentIdManager.setDeploymentId(project, url, deploymentId);
  }
}
