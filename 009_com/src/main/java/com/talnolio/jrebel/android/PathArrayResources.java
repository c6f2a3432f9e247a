/*
 * Resource container over a fixed array of file paths, where each entry is named by its last path
 * element only. Missing paths and non-regular files are skipped both in lookups and in iteration.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Lists the given files, using the file name for each entry.
 */
public final class PathArrayResources implements ResourceContainer {

  private final Path[] paths;

  public PathArrayResources(Path[] paths) {
    this.paths = paths;
  }

  @Override
  public final Resource find(String name) {
    for (Path p : paths) {
      // Path.endsWith compares whole name elements, so "b.xml" matches "/x/b.xml" but not
      // "/x/ab.xml"; the first matching regular file in array order wins.
      if (p.endsWith(name)) {
        if (Files.isRegularFile(p)) {
          return toResource(p);
        }
      }
    }
    return null;
  }

  @Override
  public final void forEachResource(EntryVisitor visitor) {
    for (Path path : paths) {
      if (!Files.isRegularFile(path)) {
        continue;
      }
      visitor.accept(toResource(path));
    }
  }

  private static FileResource toResource(Path p) {
    // Two paths with the same file name give entries with the same name.
    return new FileResource(p, p.getFileName().toString());
  }

  @Override
  public final void close() {
    // NOOP
  }

}
