/*
 * Stand-in for the JRebel agent's API: a directory that rebel.xml maps into the class path or web root, with its
 * include/exclude patterns.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface RebelSource {

  File getDir();

  boolean hasPatterns();

  /** Whether a path relative to the directory passes the patterns. */
  boolean acceptPath(String path);
}
