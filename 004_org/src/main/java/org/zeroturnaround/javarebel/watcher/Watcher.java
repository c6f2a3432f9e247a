package org.zeroturnaround.javarebel.watcher;

import java.util.Set;

/**
 * Tells what changed among the files under watched directories (paths relative to the directory).
 */
public interface Watcher {

  boolean hasChanged();

  Set<String> getPaths();

  Set<String> getAddedOrChangedPaths();
}
