/*
 * Base decorator that forwards lookup, iteration, closing and toString to one wrapped container.
 * Subclasses override only what they change.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;

/** Decorates a resource container. */
public class ResourceDelegate implements ResourceContainer {

  private final ResourceContainer delegate;

  public ResourceDelegate(ResourceContainer delegate) {
    this.delegate = delegate;
  }

  @Override
  public Resource find(String path) {
    return delegate.find(path);
  }

  @Override
  public void forEachResource(EntryVisitor task) throws IOException {
    delegate.forEachResource(task);
  }

  @Override
  public void close() throws IOException {
    delegate.close();
  }

  @Override
  public String toString() {
    return delegate.toString();
  }

}
