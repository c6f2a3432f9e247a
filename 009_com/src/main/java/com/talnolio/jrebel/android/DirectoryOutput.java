/*
 * Writes each entry as a plain file under a root directory and creates parent directories as
 * needed. Closing does nothing because no stream is held open.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;

public final class DirectoryOutput implements EntryOutput {

  private final Path root;

  public DirectoryOutput(Path root) {
    this.root = root;
  }

  @Override
  @SneakyThrows
  public final void writeEntry(String name, byte[] content) {
    // Names resolve against root, so a/B.class lands in root/a/B.class; an existing file there is
    // overwritten.
    Path file = root.resolve(name);
    Path dir = file.getParent();
    if (!Files.isDirectory(dir)) {
      Files.createDirectories(dir);
    }
    Files.write(file, content);
  }

  @Override
  public final void close() {
  }

  @Override
  public final Path getPath() {
    return root;
  }
}
