package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * The rebel.xml class path dirs of a class loader as a Spring classpath scan sees them: a class or resource in one
 * of them hides the copy of the same path in the deployed archive.
 */
public class ScanHelper {

  private final List<RebelSource> sources;

  public ScanHelper(List<RebelSource> sources) {
    this.sources = sources;
  }

  public Collection<Resource> filter(Resource rootResource, String rootDirPath, Collection<Resource> found) {
    String root = path(rootResource);
    if (root == null || isInRebelDir(root)) return found;
    Set<Resource> result = new LinkedHashSet<Resource>();
    for (Resource resource : found) {
      String path = path(resource);
      String relative = path != null && path.startsWith(root) ? rootDirPath + path.substring(root.length()) : null;
      if (relative == null || !hasInRebelDir(relative)) result.add(resource);
    }
    return result;
  }

  private boolean isInRebelDir(String path) {
    for (RebelSource source : sources) {
      if (path.startsWith(source.getDir().toURI().toString())) return true;
    }
    return false;
  }

  private boolean hasInRebelDir(String relative) {
    for (RebelSource source : sources) {
      if (source.acceptPath(relative) && new File(source.getDir(), relative).exists()) return true;
    }
    return false;
  }

  private static String path(Resource resource) {
    try {
      return resource == null ? null : resource.getURL().toString();
    } catch (IOException e) {
      return null;
    }
  }
}
