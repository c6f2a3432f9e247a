/*
 * Maps each resource to a short group name taken from the archive it came from, and caches the
 * name for each archive path. A null resource, or one with no archive, falls into the
 * not-reloadable group. Names are given in first-seen order. A later archive whose name is already
 * taken gets a numeric suffix, so each archive keeps a distinct name.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates reasonable names for jar files.
 */
public class ArchiveNameResolver implements GroupNamer {

  private static final Logger log = LoggerFactory.getLogger(ArchiveNameResolver.class);

  /**
   * Maps archive path to assigned name; values must stay distinct, which the suffix search below
   * relies on.
   */
  private final Map<String, String> archiveNames = new HashMap<>();

  @Override
  public final String getGroupName(Resource r) {
    if (r == null) {
      return ReloadMode.NOT_RELOADABLE.toString();
    }
    String archivePath = r.getArchiveName();
    if (archivePath == null) {
      return ReloadMode.NOT_RELOADABLE.toString();
    }
    String containerName = archiveNames.get(archivePath);
    if (containerName == null) {
      Path path = Paths.get(archivePath);
      // For a path ending in jars/classes.jar with more than four segments, the name is three
      // parents above classes.jar: cache/lib-x/1.0/jars/classes.jar gives lib-x. Otherwise it is
      // the file name without a trailing .jar.
      if (path.endsWith(Paths.get("jars/classes.jar")) && path.getNameCount() > 4) {
        path = path.getParent();
        path = path.getParent();
        path = path.getParent();
        containerName = path.getFileName().toString();
      } else {
        containerName = StringUtils.removeEnd(path.getFileName().toString(), ".jar");
      }
      // containsValue scans every assigned name: if foo is taken, foo-2, foo-3 and so on are tried
      // until one is free.
      if (archiveNames.containsValue(containerName)) {
        int i = 2;
        String alternativeName;
        while (true) {
          alternativeName = containerName + "-" + i;
          if (!archiveNames.containsValue(alternativeName)) {
            break;
          }
          i++;
        }
        containerName = alternativeName;
      }
      log.debug("Found archive {}: {}", containerName, archivePath);
      archiveNames.put(archivePath, containerName);
    }
    return containerName;
  }

}
