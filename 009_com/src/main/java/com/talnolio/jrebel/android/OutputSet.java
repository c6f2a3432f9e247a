/*
 * Base for a set of output pairs; subclasses route each resource to a primary and a secondary
 * pair. Closing closes every pair quietly, and deleteOutputs removes the files or directories
 * behind all of them.
 */
package com.talnolio.jrebel.android;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class OutputSet implements Closeable {

  public abstract OutputPair getPrimaryOutput(Resource r);
  public abstract OutputPair getSecondaryOutput(Resource r);

  public abstract Collection<OutputPair> getAllOutputs();

  @Override
  public void close() {
    for (OutputPair outputs : getAllOutputs()) {
      IOUtils.closeQuietly(outputs);
    }
  }

  public final void deleteOutputs() throws IOException {
    // The LinkedHashSet drops paths shared by several pairs, so each path is deleted once, in
    // first-seen order.
    Set<Path> paths = new LinkedHashSet<>();
    for (OutputPair outputPair : getAllOutputs()) {
      paths.addAll(Arrays.asList(outputPair.jarOutput.getPath(), outputPair.originalOutput.getPath()));
    }
    paths.remove(null); // a discarding output has no path
    for (Path path : paths) {
      // forceDelete removes directories recursively. Paths that no longer exist are skipped, so a
      // repeated call finds nothing to delete.
      if (Files.exists(path)) {
        FileUtils.forceDelete(path.toFile());
      }
    }
  }

}
