/*
 * Wraps one directory path, resolves a classes.info file inside it and deletes the whole tree on
 * request.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public class ClassesDirectory {

  public final Path directory;

  public ClassesDirectory(Path directory) {
    this.directory = directory;
  }

  public final Path getDirectory() {
    return this.directory;
  }

  public final Path getClassesInfoFile() {
    return directory.resolve("classes.info");
  }

  /**
   * Removes the directory recursively and swallows failures, so a missing directory is not an
   * error.
   */
  public final void delete() {
    FileUtils.deleteQuietly(directory.toFile());
  }

}
