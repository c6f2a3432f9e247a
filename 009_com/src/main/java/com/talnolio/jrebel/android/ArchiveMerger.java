package com.talnolio.jrebel.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zeroturnaround.zip.ByteSource;

/**
 * Merges a reload's resource archive into the archive of all resources: its entries replace or add to the others.
 */
public final class ArchiveMerger {

  public static void merge(File latest, File all) throws IOException {
    List<ByteSource> entries = new ArrayList<>();
    try (ZipFile zip = new ZipFile(latest)) {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = e.nextElement();
        entries.add(new ByteSource(entry.getName(), zip.getInputStream(entry).readAllBytes()));
      }
    }
    BundleWriter.write(all.toPath(), entries);
  }
}
