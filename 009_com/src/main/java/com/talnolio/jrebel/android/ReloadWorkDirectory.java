/*
 * Lays out the reload work directory: an initial bundle session, numbered delta sessions under
 * delta, and the two merged resource archives that the ResourceManager subclasses return from
 * getArchivePath.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Reload work directory holding the initial section, numbered delta sections
 * and the merged resource archives.
 */
public final class ReloadWorkDirectory {

  private final Path directory;

  public ReloadWorkDirectory(Path directory) {
    this.directory = directory;
  }

  public final BundleSession getInitialSection() throws IOException {
    return BundleSession.open(directory.resolve("initial"));
  }

  public final Path getDeltaDirectory() {
    return directory.resolve("delta");
  }

  public final BundleSession createDeltaSection() throws IOException {
    Path delta = getDeltaDirectory();
    int index = 0;
    Path path;
    while (Files.exists(path = delta.resolve(String.valueOf(++index)))) ;
    Files.createDirectories(path);
    return BundleSession.open(path);
  }

  public final Path getClassPathArchive() {
    return directory.resolve("res-classpath.zip");
  }

  public final Path getAndroidArchive() {
    return directory.resolve("res-android.zip");
  }

  public final List<Path> getArchives() {
    // The Android archive comes first in the returned fixed-size list.
    return Arrays.asList(getAndroidArchive(), getClassPathArchive());
  }

}
