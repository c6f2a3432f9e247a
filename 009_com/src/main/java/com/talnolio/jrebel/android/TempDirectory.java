package com.talnolio.jrebel.android;

import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * A file or folder of the service's work directory that is deleted when no longer needed.
 */
public final class TempDirectory {
  private final Path path;

  public TempDirectory(Path path) {
    this.path = path;
  }

  public Path getPath() {
    return path;
  }

  public void delete() {
    FileUtils.deleteQuietly(path.toFile());
  }
}
