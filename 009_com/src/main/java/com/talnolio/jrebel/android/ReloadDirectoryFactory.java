/*
 * Creates fresh numbered reload directories under one work directory and wraps each in a
 * ServiceWorkDir. Its counter only moves forward, so no name repeats within one factory.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.MissingWorkDirException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

public final class ReloadDirectoryFactory {

  public final AtomicInteger reloadCount = new AtomicInteger();

  private final AtomicInteger counter = new AtomicInteger();
  public final Path directory;

  public ReloadDirectoryFactory(Path directory) {
    this.directory = directory;
  }

  @SneakyThrows
  public final ServiceWorkDir createReloadDirectory() {
    int count = counter.incrementAndGet();
    String name = "reload";

    checkWorkDirectory();
    Path path = directory.resolve(name + "-" + count);
    // Skips numbers already on disk: with reload-1 and reload-2 present, the first call tries 1,
    // then 2, then creates reload-3, leaving the counter at 3.
    while (Files.exists(path)) { // kept from an earlier start (keepWorkFiles)
      path = directory.resolve(name + "-" + counter.incrementAndGet());
    }
    Files.createDirectory(path);
    return new ServiceWorkDir(path);
  }

  public void checkWorkDirectory() {
    if (!Files.isDirectory(directory)) {
      // Called before any directory is created, so a missing base directory surfaces as this
      // specific exception rather than as an IO failure from createDirectory.
      throw new MissingWorkDirException();
    }
  }

}
