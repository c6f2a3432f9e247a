/*
 * Stand-in for the maker's zt-zip library (renamed com.talnolio.zip), which is not fetched: only the members the
 * configuration wizard calls, over java.util.zip.
 */
package com.talnolio.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

  private ZipUtil() {
  }

  /** Calls action for each entry of the zip file, in the order they are stored. */
  public static void iterate(File zip, ZipEntryCallback action) {
    try (InputStream in = new BufferedInputStream(new FileInputStream(zip))) {
      iterate(in, action);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read " + zip, e);
    }
  }

  /** Calls action for each entry of the zip stream; the stream is read to its end but not closed. */
  public static void iterate(InputStream is, ZipEntryCallback action) {
    ZipInputStream in = new ZipInputStream(is);
    InputStream entryStream = new FilterInputStream(in) {
      @Override
      public void close() {
        // the entry's stream ends with the entry, the zip stream goes on
      }
    };
    try {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        action.process(entryStream, entry);
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read a zip stream", e);
    }
  }
}
