/*
 * Gathers the dex files of a build output directory as zip entry sources. Each is stored under the
 * entry name classes.dex and keyed by the next id from the supplied iterator.
 */
package com.talnolio.jrebel.android;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.zip.ZipEntrySource;

public final class DexEntryResolver {
  public final String name;

  public DexEntryResolver(String name) {
    this.name = name;
  }

  /**
   * classes.dex is required. After it, classes2.dex, classes3.dex and so on are added until the
   * first missing number, so a directory with classes, classes2 and classes4 gives two entries.
   * The iterator must yield one id per dex found.
   */
  public List<ZipEntrySource> collectDexEntries(Path buildOutputApk, Iterator<String> resourceIds) throws FileNotFoundException {
    List<ZipEntrySource> zipEntrySources = new ArrayList<>();
    Path dex = buildOutputApk.resolve("classes.dex");

    if (Files.exists(dex)) {
      zipEntrySources.add(createDexEntry(dex, resourceIds));
    } else {
      throw new FileNotFoundException(dex.toString());
    }

    // Create remaining entries if they exist (indexes start from 2).
    for (int i = 2; ; i++) {
      dex = buildOutputApk.resolve("classes" + i + ".dex");
      if (Files.exists(dex))
        zipEntrySources.add(createDexEntry(dex, resourceIds));
      else
        break;
    }

    return zipEntrySources;
  }

  private static ZippedFileSource createDexEntry(Path path, Iterator<String> resourceIds) {
    // If the iterator has run out, Iterator.next throws NoSuchElementException.
    String tmpId = resourceIds.next();
    return new ZippedFileSource(tmpId, path.toFile(), "classes.dex");
  }
}
