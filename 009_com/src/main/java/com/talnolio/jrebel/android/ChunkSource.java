/*
 * Exposes every resource of a ChunkedClassIndex as a container that can only be iterated, chunk by
 * chunk in list order. Lookup and close throw UnsupportedOperationException.
 */
package com.talnolio.jrebel.android;

import java.util.List;

public final class ChunkSource implements ResourceContainer {

  /**
   * owner.chunks is read afresh on each iteration, so changes to that list show in later passes.
   */
  private ChunkedClassIndex owner;

  public ChunkSource(ChunkedClassIndex owner) {
    this.owner = owner;
  }

  @Override
  public final void forEachResource(EntryVisitor visitor) {
    for (List<Resource> chunk : owner.chunks) {
      for (Resource resource : chunk) {
        visitor.accept(resource);
      }
    }
  }

  @Override
  public final Resource find(String path) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void close() {
    throw new UnsupportedOperationException();
  }
}
