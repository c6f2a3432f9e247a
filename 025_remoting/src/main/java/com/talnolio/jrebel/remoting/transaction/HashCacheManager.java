/*
 * Holds per-project, per-URL string maps that callers fill and read directly. Both levels are
 * created on first access with putIfAbsent, so a lookup never returns null, and removing a project
 * drops all its URL maps at once.
 */
package com.talnolio.jrebel.remoting.transaction;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

class HashCacheManager<T> {
  private final ConcurrentHashMap<T, ProjectHashCache> projectHashCaches;

  Map<String, String> getCache(@NotNull T project, @NotNull URI url) {
    return this.getProjectCache(project).getUrlCache(url);
  }

  /**
   * Afterwards the next getCache for that project starts from empty maps.
   */
  void remove(T project) {
    this.projectHashCaches.remove(project);
  }

  private ProjectHashCache getProjectCache(T project) {
    ProjectHashCache cache = new ProjectHashCache();
    ProjectHashCache cacheAdded = this.projectHashCaches.putIfAbsent(project, cache);
    return cacheAdded != null ? cacheAdded : cache;
  }

  HashCacheManager() {
    this.projectHashCaches = new ConcurrentHashMap<T, ProjectHashCache>();
  }

  private static class ProjectHashCache {
    private final ConcurrentHashMap<String, Map<String, String>> urlCaches = new ConcurrentHashMap<String, Map<String, String>>();

    private ProjectHashCache() {
    }

    /**
     * Two URIs with the same string form share one map; the returned map is the stored one, so
     * caller edits persist.
     */
    private Map<String, String> getUrlCache(@NotNull URI url) {
      HashMap<String, String> cache = new HashMap<String, String>();
      Map<String, String> cacheAdded = this.urlCaches.putIfAbsent(url.toString(), cache);
      return cacheAdded != null ? cacheAdded : cache;
    }
  }
}
