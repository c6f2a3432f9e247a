/*
 * Builds slash-separated relative paths within a file tree, and joins a context path with a
 * normalized path in Unix separator form.
 */
package com.talnolio.jrebel.remoting.util;

import java.io.File;
import java.util.LinkedList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class PathUtil {

  public static String calculateRelativePath(File parent, File child) {
    LinkedList<String> path = new LinkedList<String>();
    // Walks up from child, prepending each name. For example, parent /a and child /a/b/c give
    // "b/c", a child equal to parent gives "", and null is returned when parent is never reached.
    while (child != null) {
      if (child.equals(parent)) {
        return StringUtils.join(path, '/');
      }
      path.addFirst(child.getName());
      child = child.getParentFile();
    }
    return null;
  }

  public static String calculateRemotePath(String contextPath, String path) {
    return FilenameUtils.separatorsToUnix(FilenameUtils.concat(contextPath, FilenameUtils.normalizeNoEndSeparator(path)));
  }

}
