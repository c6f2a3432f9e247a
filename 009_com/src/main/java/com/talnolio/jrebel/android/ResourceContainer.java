package com.talnolio.jrebel.android;

import java.io.Closeable;
import java.io.IOException;

/**
 * Simple container for a set of resources.
 * <p>
 * Supports finding a resource by name and iterating over all resources.
 */
public interface ResourceContainer extends Closeable {

  /**  Finds an entry, if any. */
  Resource find(String name);

  /** Passes every resource of the container to the visitor. */
  void forEachResource(EntryVisitor task) throws IOException;

}
