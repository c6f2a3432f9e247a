/*
 * Writes entries into one zip file through a stream the subclass supplies. writeEntry asks for
 * that stream on every call, so openStream must return the same open stream each time, and close
 * closes it.
 */
package com.talnolio.jrebel.android;

import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

/**
 * Writes resources into a given zip file.
 */
public abstract class ZipOutput implements EntryOutput {

  private final Path outputPath;

  public ZipOutput(Path outputPath) {
    this.outputPath = outputPath;
  }

  protected abstract ZipOutputStream openStream();

  @Override
  @SneakyThrows
  public final void writeEntry(String name, byte[] content) {
    try {
      ZipOutputStream zos = openStream();
      ZipEntry e = new ZipEntry(name);
      // The size is set ahead of writing, and the stream checks it against the bytes actually
      // written.
      e.setSize(content.length);
      zos.putNextEntry(e);
      IOUtils.write(content, zos);
      zos.closeEntry();
    } catch (IOException e) {
      ZipException e2 = new ZipException("Could not write " + name + " into " + outputPath);
      e2.initCause(e);
      throw e2;
    }
  }

  @Override
  public void close() throws IOException {
    // openStream is called once more to get the stream that is to be closed.
    openStream().close();
  }

  @Override
  public final Path getPath() {
    return outputPath;
  }
}
