/*
 * Exposes every file under one root directory as a resource named by its path relative to that
 * root, with '/' as the separator. find resolves a name directly against the root, while
 * forEachResource walks the whole tree, following links, and passes each file to the visitor as a
 * FileResource.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.io.File;
import java.util.EnumSet;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List files in a directory, using full relative name for each entry.
 */
public class DirectoryResources implements ResourceContainer {

  static final Logger logger = LoggerFactory.getLogger(DirectoryResources.class);

  final Path dir;

  public DirectoryResources(Path dir) {
    this.dir = dir;
  }

  @Override
  public final Resource find(String path) {
    // Files.exists is true for directories too, so a name that resolves to a directory still
    // yields a FileResource.
    Path p = dir.resolve(path);
    if (!Files.exists(p)) {
      return null;
    }
    return new FileResource(p, path);
  }

  @Override
  public final void forEachResource(final EntryVisitor task) throws IOException {
    // A missing root, or a root that is a plain file, gives an empty walk instead of an
    // IOException.
    if (!Files.isDirectory(dir)) {
      return;
    }
    Files.walkFileTree(dir, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
      @Override
      public final FileVisitResult visitFileFailed(Path file, IOException exc) {
        logger.debug("Could not process {}: {}", file, exc.toString());
        return FileVisitResult.CONTINUE;
      }

      @Override
      public final FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        String fileName = dir.relativize(file).toString();
        // Relative paths use '\' on Windows; converting them means that, for example,
        // "com\a\B.class" becomes "com/a/B.class" and names match on every platform.
        if (SystemUtils.IS_OS_WINDOWS) {
          fileName = fileName.replace(File.separatorChar, '/');
        }
        task.accept(new FileResource(file, fileName));
        return FileVisitResult.CONTINUE;
      }
    });
  }

  @Override
  public void close() {
    // Nothing to close.
  }

  @Override
  public String toString() {
    return new StringBuilder()
            .append("Dir[")
            .append(dir)
            .append("]").toString();
  }

}
