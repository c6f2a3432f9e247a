package org.zeroturnaround.javarebel.watcher;

/**
 * Chooses the files that a watcher tracks, by path relative to the watched directory.
 */
public interface PathFilter {

  boolean accept(String path);
}
