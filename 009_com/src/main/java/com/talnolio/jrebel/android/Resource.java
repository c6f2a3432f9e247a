package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/**
 * Interface to a system resource.
 *
 * @see ResourceContainer
 */
public interface Resource {

  /** Relative name of the resource. */
  String getName();

  /** Reads resource data. */
  byte[] getBytes();

  /**
   * Implementations without a backing file may throw UnsupportedOperationException here.
   */
  FileTime getLastModifiedTime();

  /** Path corresponding to the resource. */
  Path getPath();

  /**
   * String form of getPath; same exception rule.
   */
  String getPathString();

  /** Name of the archive this entry comes from, or null. */
  String getArchiveName();

}
