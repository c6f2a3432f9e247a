/*
 * Names a resource's group after the chunk number of its package, such as App-2. Packages missing
 * from the map go into the reloadable group.
 */
package com.talnolio.jrebel.android;

import java.util.Map;

public final class MapGroupNamer implements GroupNamer {

  private final Map<String, Integer> chunkIndexByName;

  public MapGroupNamer(Map<String, Integer> chunkIndexByName) {
    this.chunkIndexByName = chunkIndexByName;
  }

  @Override
  public final String getGroupName(Resource resource) {
    String packageName = PackageIndexVisitor.packageOf(resource);
    // Lookup is by the exact package path, so subpackages need entries of their own.
    Integer index = chunkIndexByName.get(packageName);
    if (index == null) {
      return ReloadMode.RELOADABLE.toString();
    }
    return "App-" + index;
  }

}
