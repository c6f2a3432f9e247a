package com.talnolio.jrebel.android;

/**
 * One chunk of a chunked app: its archive, its folder and the classes it was given.
 */
public final class ChunkOutput {
  private final String name;
  public final OutputPair archive;
  public final ArchivePaths dir;
  public final ResourceContainer contents;

  public ChunkOutput(String name, OutputPair archive, ArchivePaths dir, ResourceContainer contents) {
    this.name = name;
    this.archive = archive;
    this.dir = dir;
    this.contents = contents;
  }

  @Override
  public String toString() {
    return name;
  }
}
