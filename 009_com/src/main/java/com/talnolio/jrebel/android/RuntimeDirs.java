/*
 * Maps an archive directory to its two subdirectories, reloadable and notReloadable, each paired
 * with the matching reload mode.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;

import static com.talnolio.jrebel.android.ReloadMode.NOT_RELOADABLE;
import static com.talnolio.jrebel.android.ReloadMode.RELOADABLE;

public final class RuntimeDirs extends ClassesDirectory {
  public RuntimeDirs(Path archiveDir) {
    super(archiveDir);
  }

  /**
   * Path.resolve only joins names and does not touch the file system.
   */
  public final ArchivePaths reloadableDir() {
    return new ArchivePaths(directory.resolve("reloadable"), RELOADABLE);
  }

  public final ArchivePaths notReloadableDir() {
    return new ArchivePaths(directory.resolve("notReloadable"), NOT_RELOADABLE);
  }
}
