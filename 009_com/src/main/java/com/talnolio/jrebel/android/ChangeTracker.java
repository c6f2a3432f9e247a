/*
 * Files resources into three insertion-ordered maps, one per ChangeStatus, each keyed by the
 * resource's path string. Recorders fill the maps with put. Later passes move an entry with
 * removeFrom followed by put, and readers ask for one kind's values or for a resource's kind.
 * Putting a path twice into one kind keeps the last resource, and put never clears that path from
 * the other kinds.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.FileConflictException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeTracker {

  private static final Logger log = LoggerFactory.getLogger(ChangeTracker.class);

  /**
   * Package-visible so ReloadProcessor can test emptiness and read values directly.
   */
  final Map<String, Resource> added = new LinkedHashMap<String, Resource>();
  final Map<String, Resource> changed = new LinkedHashMap<String, Resource>();
  private final Map<String, Resource> unchanged = new LinkedHashMap<String, Resource>();

  public void put(Resource r, ChangeStatus kind) {
    mapFor(kind).put(r.getPathString(), r);
  }

  public final Collection<Resource> valuesOf(ChangeStatus kind) {
    return mapFor(kind).values();
  }

  public final Collection<Resource> allResources() {
    Collection<Resource> result = new ArrayList<Resource>();
    for (ChangeStatus kind : ChangeStatus.values()) {
      result.addAll(valuesOf(kind));
    }
    return result;
  }

  /**
   * Every public operation reaches its map through this switch; a null kind fails with
   * NullPointerException at the switch.
   */
  private Map<String, Resource> mapFor(ChangeStatus kind) {
    switch (kind) {
      case ADDED:
        return added;
      case CHANGED:
        return changed;
      case UNCHANGED:
        return unchanged;
      default:
        throw new IllegalArgumentException("Unknown kind " + kind);
    }
  }

  /**
   * Strict form of lookupKind: a path absent from all three maps is reported as a
   * FileConflictException instead of null.
   */
  public final ChangeStatus kindOf(Resource resource) {
    ChangeStatus result = lookupKind(resource);
    if (result == null) {
      throw new FileConflictException("Resource was added during processing.");
    }
    return result;
  }

  public final ChangeStatus lookupKind(Resource res) {
    final String key = res.getPathString();
    // Checks unchanged, then changed, then added, so a path held in several maps reports the first
    // match.
    if (unchanged.containsKey(key)) {
      return ChangeStatus.UNCHANGED;
    } else if (changed.containsKey(key)) {
      return ChangeStatus.CHANGED;
    } else if (added.containsKey(key)) {
      return ChangeStatus.ADDED;
    }
    log.debug("Resource {} was not found when starting processing.", res.getPathString());
    return null;
  }

  final void removeFrom(Resource resource, ChangeStatus kind) {
    switch (kind) {
      case UNCHANGED:
        unchanged.remove(resource.getPathString());
        break;
      case ADDED:
        added.remove(resource.getPathString());
        break;
      case CHANGED:
        changed.remove(resource.getPathString());
        break;
      default:
        throw new IllegalArgumentException("Unknown kind " + kind);
    }
  }

}
