package com.talnolio.jrebel.android;

import java.nio.file.Path;

/**
 * An output that keeps nothing: the originals of the instrumented classes when they are not written to files.
 */
public final class DiscardingOutput implements EntryOutput {

  @Override
  public void writeEntry(String name, byte[] content) {
  }

  /** None: nothing is written. */
  @Override
  public Path getPath() {
    return null;
  }

  @Override
  public void close() {
  }
}
