/*
 * Resource whose bytes and name are fixed at construction and have no file behind them. Only
 * getName, getBytes and getArchiveName work; the time and path accessors throw
 * UnsupportedOperationException.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

// A resource whose content is held in memory
public final class InMemoryResource implements Resource {

  public final String name;
  private final byte[] content;

  public InMemoryResource(String name, byte[] data) {
    this.name = name;
    this.content = data;
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final byte[] getBytes() {
    return content;
  }

  @Override
  public final FileTime getLastModifiedTime() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final Path getPath() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final String getPathString() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final String getArchiveName() {
    return null;
  }

}
