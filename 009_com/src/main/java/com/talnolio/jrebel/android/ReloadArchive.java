package com.talnolio.jrebel.android;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The archive of a reload's changed resources, written as they are found.
 */
public final class ReloadArchive implements Closeable {
  private final ZipOutputStream out;

  public ReloadArchive(Path path) throws IOException {
    this.out = new ZipOutputStream(Files.newOutputStream(path));
  }

  public void addEntry(String name, byte[] bytes) throws IOException {
    out.putNextEntry(new ZipEntry(name));
    out.write(bytes);
    out.closeEntry();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
