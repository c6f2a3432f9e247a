package org.zeroturnaround.javarebel.watcher;

/**
 * Tells by its content whether a tracked file is relevant.
 */
public interface ResourceByteFilter {

  boolean accept(String path, byte[] bytes);
}
