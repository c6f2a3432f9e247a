package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.bundle.DiffClassInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * One bundle of classes for the agent: its info (an InitClassInfo for the first load, a DiffClassInfo for the
 * changes since), the archives written for it into a section of the reload work directory, and the file the
 * reload state is kept in beside them.
 */
public final class Bundle {
  final BundleSession session;
  final DiffClassInfo diffInfo;
  final List<Path> entries = new ArrayList<>();

  Bundle(BundleSession session, DiffClassInfo diffInfo) {
    this.session = session;
    this.diffInfo = diffInfo;
  }

  /** A new archive of the bundle. */
  public final synchronized Path getOutputPath() {
    Path path = session.directory.resolve("bundle-" + (entries.size() + 1) + ".zip");
    entries.add(path);
    return path;
  }

  public final Path getDataFile() {
    return session.directory.resolve("metadata.ser");
  }

  /** Writes the bundle's info beside its archives. */
  public final void flush() throws IOException {
    Files.write(session.directory.resolve(diffInfo.getFilename()), JsonCodec.toBytes(diffInfo));
  }

  public final void discard() {
    FileUtils.deleteQuietly(session.directory.toFile());
  }

  @Override
  public final String toString() {
    return "Bundle(" + diffInfo.getFilename() + " " + diffInfo.versionId + ", " + session.directory + ")";
  }
}
