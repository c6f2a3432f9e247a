/*
 * Keeps the name-to-index mapping in a protobuf file and gives each name a numbered subdirectory
 * of a base directory. getOrAssignIndex does all its work inside the lock's runLocked with a
 * 15-second timeout. It reads the file and either returns an existing index or picks the next
 * unused directory number, records it and writes the file back. Writes go to a temporary file in
 * the same directory, which is then moved over the original, so the file is replaced as a whole.
 */
package com.talnolio.jrebel.android.studio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stores the mapping/indexes inside a file.
 * Synchronizes on the given lock, knows about the file layout.
 */
public class FileAppIdIndexStore implements AppIdToIndexStore {

  private final Path file;

  private final TimedLock lock;

  public FileAppIdIndexStore(Path file, TimedLock lock) {
    this.file = file;
    this.lock = lock;
  }

  @Override
  public long getOrAssignIndex(final String appId, final Path baseDir) throws InterruptedException, TimeoutException, IOException {

    return lock.runLocked(new TimedLock.LockedCallable<Long, IOException>() {
      @Override
      public Long call() throws IOException {
        // The temp file sits beside the target, so the move stays within one directory; finally
        // deletes it if it was never moved.
        Path tempFile = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
          AppIdProperties properties = readIndex(file);
          // With no file or an empty list, the first entry is written at once, with the search
          // starting at directory 0; the loop below then finds that entry and returns its index.
          if (properties == null || properties.entries.isEmpty()) {
            List<AppIdIndex> entries = new ArrayList<AppIdIndex>();
            entries.add(new AppIdIndex(appId, findFreeDirectory(0, baseDir)));
            properties = new AppIdProperties(entries);

            writeIndex(properties, tempFile);
            moveInto(tempFile);
          }

          Long lastIndex = null;
          for (AppIdIndex index : properties.entries) {
            lastIndex = index.index;
            if (appId.equals(index.name)) {
              return index.index;
            }
          }

          // lastIndex is the index of the last entry in file order, so a new name searches upward
          // from one past it; e.g. entries 0 and 3 start the search at 4.
          long freeIndex = findFreeDirectory(lastIndex + 1, baseDir);
          AppIdProperties.AppIdPropertiesBuilder propertiesBuilder = properties.toBuilder();
          List<AppIdIndex> entries = new ArrayList<AppIdIndex>(properties.entries);
          entries.add(new AppIdIndex(appId, freeIndex));
          propertiesBuilder.setEntries(entries);
          writeIndex(propertiesBuilder.build(), tempFile);

          // On this path the directory is created before the new mapping replaces the file.
          Files.createDirectories(baseDir.resolve(String.valueOf(freeIndex)));
          moveInto(tempFile);
          return freeIndex;
        } finally {
          Files.deleteIfExists(tempFile);
        }
      }
    }, 15, TimeUnit.SECONDS);
  }

  private void moveInto(Path tempFile) throws IOException {
    try {
      // An atomic replace is tried first, and on file systems without atomic moves this falls back
      // to a plain replacing move.
      Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private long findFreeDirectory(long from, Path baseDir) {
    // Only 50 numbers are tried: e.g. from 4 it checks directories 4 to 53 and throws
    // IllegalStateException if all of them exist.
    long max = from + 50;
    for (long i = from; i < max; i++) {
      Path path = baseDir.resolve(String.valueOf(i));
      if (!Files.exists(path)) {
        return i;
      }
    }
    throw new IllegalStateException("Could not find a non existing directory from " + baseDir);
  }

  private void writeIndex(AppIdProperties properties, Path into) throws IOException {
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(into.toFile()));
      out.write(properties.encode());
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  private AppIdProperties readIndex(Path from) throws IOException {
    // A missing file yields null, which the caller treats like an empty mapping.
    if (!Files.exists(from)) {
      return null;
    }

    try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(from.toFile()))) {
      return AppIdProperties.ADAPTER.decode(in);
    }
  }
}
