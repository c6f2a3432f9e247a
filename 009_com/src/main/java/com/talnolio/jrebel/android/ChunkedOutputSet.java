package com.talnolio.jrebel.android;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The outputs of an app split into chunks (groups of packages), each chunk an archive of its own.
 */
public final class ChunkedOutputSet extends OutputSet {
  public final ChunkGroup appChunks;
  public final ChunkGroup libraryChunks;

  public ChunkedOutputSet(ChunkGroup appChunks, ChunkGroup libraryChunks) {
    this.appChunks = appChunks;
    this.libraryChunks = libraryChunks;
  }

  @Override
  public OutputPair getPrimaryOutput(Resource r) {
    return appChunks.outputFor(r);
  }

  @Override
  public OutputPair getSecondaryOutput(Resource r) {
    return libraryChunks.outputFor(r);
  }

  @Override
  public Collection<OutputPair> getAllOutputs() {
    Collection<OutputPair> all = new ArrayList<OutputPair>();
    for (ChunkGroup group : new ChunkGroup[] {appChunks, libraryChunks}) {
      for (ChunkOutput chunk : group.chunks.values()) {
        all.add(chunk.archive);
      }
    }
    return all;
  }
}
