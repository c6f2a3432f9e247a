/*
 * Builds output pairs for processed classes. Each pair writes a main jar, and when writeToFiles is
 * set, a second file for the original entries; otherwise the second slot is a shared discarding
 * sink. openOutputSet builds one pair for reloadable classes and one for non-reloadable classes.
 * If a later step throws, both builders close whatever they had already opened.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.IOUtils;

public class OutputFactory {

  /**
   * One instance is shared by every pair built while writeToFiles is false.
   */
  private static final EntryOutput discardSink = new DiscardingOutput();

  private final boolean writeToFiles;

  public OutputFactory(boolean writeToFiles) {
    this.writeToFiles = writeToFiles;
  }

  public OutputSet openOutputs(RuntimeDirs runtimeDirs) throws IOException {
    return openOutputSet(runtimeDirs);
  }

  public final OutputSet openOutputSet(RuntimeDirs runtimeDirs) {
    OutputPair reloadable = null;
    OutputPair notReloadable = null;

    // ready is set only once both pairs exist. If the second open throws, finally closes the
    // first; closeQuietly ignores the null still held for the pair that failed.
    boolean ready = false;
    try {
      reloadable = openOutputPair(runtimeDirs.reloadableDir());
      notReloadable = openOutputPair(runtimeDirs.notReloadableDir());

      ready = true;
      return new DualOutputSet(reloadable, notReloadable);
    } finally {
      if (!ready) {
        IOUtils.closeQuietly(reloadable);
        IOUtils.closeQuietly(notReloadable);
      }
    }
  }

  public final SingleOutput createSingleOutput(ServiceWorkDir serviceWorkDir) {
    return new SingleOutput(openOutputPair(serviceWorkDir.getClassesDir()));
  }

  public final OutputPair openOutputPair(ArchivePaths classesDir) {
    return openPair(classesDir.getJarPath(), classesDir.getOriginalJarPath(), writeToFiles);
  }

  private static OutputPair openPair(Path jarFile, Path originalFile, boolean writeJars) {
    EntryOutput jarOutput = null;
    EntryOutput discardOutput = null;

    boolean ready = false;
    try {
      jarOutput = ClassNameMapper.createOutput(jarFile);
      // With writeJars false no second file is created, and original entries go to the shared
      // discarding sink.
      discardOutput = writeJars ? ClassNameMapper.createOutput(originalFile) : discardSink;

      ready = true;
      return new OutputPair(jarOutput, discardOutput);
    } finally {
      if (!ready) {
        IOUtils.closeQuietly(jarOutput);
        IOUtils.closeQuietly(discardOutput);
      }
    }
  }

}
