/*
 * Resource decorator that forwards every accessor to one wrapped resource. Only getBytes is
 * non-final, so a subclass can change the content while the name, time, path and archive stay
 * those of the wrapped resource.
 */
package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/**
 * Decorates a resource.
 */
public class ResourceWrapper implements Resource {

  private final Resource delegate;

  public ResourceWrapper(Resource delegate) {
    this.delegate = delegate;
  }

  @Override
  public final String getName() {
    return delegate.getName();
  }

  @Override
  public byte[] getBytes() {
    return delegate.getBytes();
  }

  @Override
  public final FileTime getLastModifiedTime() {
    return delegate.getLastModifiedTime();
  }

  @Override
  public final Path getPath() {
    return delegate.getPath();
  }

  @Override
  public final String getPathString() {
    return delegate.getPathString();
  }

  @Override
  public final String getArchiveName() {
    return delegate.getArchiveName();
  }

}
