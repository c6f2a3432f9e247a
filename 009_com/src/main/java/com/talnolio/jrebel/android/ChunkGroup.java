package com.talnolio.jrebel.android;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chunks of the app's or the libraries' classes: the namer tells a class's chunk, each chunk is an archive of
 * its own under the group's folder.
 */
public final class ChunkGroup {
  public GroupNamer namer;
  private final Path base;
  private final ReloadMode mode;
  private final ResourceContainer contents;
  final Map<String, ChunkOutput> chunks = new LinkedHashMap<String, ChunkOutput>();

  public ChunkGroup(Path base, ReloadMode mode, ResourceContainer contents) {
    this.base = base;
    this.mode = mode;
    this.contents = contents;
  }

  public ChunkOutput openChunk(String name) {
    ArchivePaths dir = new ArchivePaths(base.resolve(name), mode);
    OutputPair archive = new OutputPair(ClassNameMapper.createOutput(dir.getJarPath()), new DiscardingOutput());
    ChunkOutput chunk = new ChunkOutput(name, archive, dir, contents);
    chunks.put(name, chunk);
    return chunk;
  }

  OutputPair outputFor(Resource r) {
    return chunks.get(namer.getGroupName(r)).archive;
  }
}
