package com.talnolio.jrebel.android;

import lombok.SneakyThrows;

/**
 * Passes each visited resource to a ZipSource.
 */
public final class ZipSourceVisitor implements EntryVisitor {
  private final ZipSource source;

  public ZipSourceVisitor(ZipSource source) {
    this.source = source;
  }

  @Override
  @SneakyThrows
  public void accept(Resource resource) {
    source.add(resource);
  }
}
