/*
 * Describes one upload directory as a path prefix plus an include/exclude pattern. matchPath
 * returns the part of a local path under that prefix when the pattern accepts it, and null
 * otherwise.
 */
package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.support.resource.virtual.pattern.PathPattern;

import java.util.List;

public class Dir {
  public String dirPath;
  public PathPattern pattern;
  
  public String matchPath(String path, List<Dir> excludePaths) {
    for (Dir badDir : excludePaths) {
      // A path is rejected when it, or its slash-prefixed form, starts with any excluded dirPath.
      // Excludes are checked before this Dir's own prefix.
      if (path.startsWith(badDir.dirPath) || (!path.startsWith("/") && ("/" + path).startsWith(badDir.dirPath))) {
        return null;
      }
    }
    return matchPath(path);
  }
  
  public String matchPath(String path) {
    // Requires a non-empty dirPath. Example: dirPath "/WEB-INF/classes/" with path
    // "WEB-INF/classes/a/B.class" becomes "/WEB-INF/classes/a/B.class", which leaves "a/B.class",
    // returned if the pattern matches.
    if (dirPath.charAt(0) == '/' && !path.startsWith("/")) {
      path = "/" + path;
    }
    if (path.startsWith(dirPath)) {
      String remotePath = path.substring(dirPath.length());
      if (remotePath.startsWith("/")) {
        remotePath = remotePath.substring(1);
      }
      if (pattern.match(remotePath)) {
        return remotePath;
      }
    }
    return null;
  }
  
  @Override
  public String toString() {
    return " #Dir{dirPath: " + dirPath + ",pattern: " + pattern + "} ";
  }
}
