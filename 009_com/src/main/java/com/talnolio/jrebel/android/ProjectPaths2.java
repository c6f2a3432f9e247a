package com.talnolio.jrebel.android;

import java.nio.file.Path;

/**
 * Folders of a project; the cache, work and dump folders all sit directly under root.
 */
public final class ProjectPaths2 {

  /** Base folder of the cache, work and dump folders. */
  public final Path root;

  public final Path secondary;

  public ProjectPaths2(Path root, Path secondary) {
    this.root = root;
    this.secondary = secondary;
  }

  public final Path cacheDir() {
    return root.resolve("cache");
  }

  public final Path workDir() {
    return root.resolve("work");
  }

  /** The work folder of a build. */
  public final Path getPath() {
    // Same folder as workDir.
    return workDir();
  }

  public final Path dumpDir() {
    return root.resolve("dump");
  }

}
