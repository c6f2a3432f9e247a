/*
 * Derives three sibling locations from one classes base path and deletes them together; the reload
 * mode is only carried alongside.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

/**
 * Resolves the jar, original jar and dexes paths derived from a classes base path.
 */
public final class ArchivePaths {

  public final ReloadMode mode;
  private final Path classesBase;

  public ArchivePaths(Path classesBase, ReloadMode mode) {
    this.classesBase = classesBase;
    this.mode = mode;
  }

  public final Path getJarPath() {
    return Paths.get(classesBase + ".jar");
  }

  public final Path getOriginalJarPath() {
    // Prefixes only the last name element and keeps the parent: for /w/classes this gives
    // /w/original-classes.jar, while getJarPath gives /w/classes.jar and getDexesPath gives
    // /w/classes-dexes.
    return classesBase.resolveSibling("original-" + classesBase.getFileName() + ".jar");
  }

  public final Path getDexesPath() {
    return Paths.get(classesBase + "-dexes");
  }

  /**
   * deleteQuietly ignores missing paths and swallows errors, so this does not fail when any of the
   * three is absent.
   */
  public final void deleteAll() {
    FileUtils.deleteQuietly(getJarPath().toFile());
    FileUtils.deleteQuietly(getOriginalJarPath().toFile());
    FileUtils.deleteQuietly(getDexesPath().toFile());
  }

}
