/*
 * Snapshot of a container's entries, taken once by scan and then served from a map keyed by
 * resource name. Lookups and iteration never go back to the parent, so files added or removed
 * later are not seen, but close still reaches the parent through ResourceDelegate.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A precomputed set of all resources in a resource container.
 *
 * @see com.talnolio.jrebel.android.ResourceContainer
 */
public class ScannedResources extends ResourceDelegate {

  private static final Logger logger = LoggerFactory.getLogger(ScannedResources.class);

  private final Map<String, Resource> resources;

  public static ResourceContainer scan(ResourceContainer parent) throws IOException {
    logger.debug("Scanning resources in {}", parent);
    // LinkedHashMap keeps the parent's visit order, and forEachResource replays the entries in
    // that same order.
    final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
    parent.forEachResource(new EntryVisitor() {
      @Override
      public final void accept(Resource entry) {
        String path = entry.getName();
        // The first resource seen for a name wins, and later duplicates are dropped.
        if (!resources.containsKey(path)) {
          resources.put(entry.getName(), entry);
        }
      }
    });
    logger.debug("Found {} resources.", resources.size());
    return new ScannedResources(parent, resources);
  }

  private ScannedResources(ResourceContainer parent, Map<String, Resource> resources) {
    super(parent);
    this.resources = resources;
  }

  @Override
  public final Resource find(String path) {
    return resources.get(path);
  }

  @Override
  public final void forEachResource(EntryVisitor task) {
    for (Resource r : resources.values()) {
      task.accept(r);
    }
  }

}
