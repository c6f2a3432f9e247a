/*
 * Holds classes split into ordered chunks and derives from them a GroupNamer that maps each
 * package to the number of its chunk.
 */
package com.talnolio.jrebel.android;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkedClassIndex {

  private static final Logger log = LoggerFactory.getLogger(ChunkedClassIndex.class);

  final List<List<Resource>> chunks;

  public ChunkedClassIndex(List<List<Resource>> chunks) {
    this.chunks = chunks;
  }

  /**
   * Chunks are numbered from 1. When one package has classes in several chunks, the last chunk
   * wins: package a/b in chunks 1 and 3 maps to 3. Packages in no chunk fall to MapGroupNamer's
   * default.
   */
  public final GroupNamer createGroupNamer() {
    Map<String, Integer> chunkIndexByName = new HashMap<>();
    int i = 0;
    for (List<Resource> chunk : chunks) {
      i += 1;
      log.debug("Chunk #{}: {} classes", i, chunk.size());
      for (Resource resource : chunk) {
        String packageName = PackageIndexVisitor.packageOf(resource);
        chunkIndexByName.put(packageName, i);
      }
    }

    return new MapGroupNamer(chunkIndexByName);
  }

}
