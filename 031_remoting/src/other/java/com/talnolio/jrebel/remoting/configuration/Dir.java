package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.support.resource.virtual.pattern.PathPattern;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * Representation of dir of link configuration.
 *
 */
public class Dir {

  /** Directory in project to use in remoting */
  public String dirPath;

  /** pattern to identify files this uses */
  public PathPattern pattern;

  /**
   * Match projectPath with configuration in rebel.xml and check it this path should be used in remoting.
   * Paths starting with any of the excluded directories are rejected.
   */
  public String matchPath(String projectPath, List<Dir> excludes) {
    // Exclusion is a plain prefix test on projectPath as given, before the leading "/" is added.
    // It runs before any pattern check.
    for (Dir ex : excludes) {
      if (projectPath.startsWith(ex.dirPath)) return null;
    }
    return matchPath(projectPath);    
  }
  
  /**
   * Match projectPath with configuration in rebel.xml and check it this path should be used in remoting.
   */
  public String matchPath(String projectPath) {
    // Builder-made dirPath values always start and end with "/". With dirPath "/WEB-INF/classes/",
    // "WEB-INF/classes/a/B.class" yields "a/B.class".
    projectPath = !projectPath.startsWith("/")?"/"+projectPath:projectPath;
    if (projectPath.startsWith(this.dirPath)) {
      String path = projectPath.substring(dirPath.length());
      // This strips the separator left over when dirPath has no trailing "/".
      path = path.startsWith("/")?path.substring(1):path;
      if (pattern.match(path)) {
        return path;
      }
    }
    // Null means the path is not used; callers must check for it.
    return null;
  }

  @Override
  public String toString() {
    return new StringBuilder(" #")
      .append("Dir")
        .append("{")
          .append("dirPath: ")
            .append(dirPath)
              .append(",")
              .append("pattern: ")
                .append(pattern)
              .append("") 
         .append("} ")
         .toString();
  }

}
