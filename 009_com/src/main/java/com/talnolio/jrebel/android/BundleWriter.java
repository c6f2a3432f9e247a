package com.talnolio.jrebel.android;

import com.google.common.base.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.ZipEntrySource;
import org.zeroturnaround.zip.transform.ByteArrayZipEntryTransformer;

/**
 * Writes the archives the service sends or installs: bundles (entries added to an archive) and the repacked APK.
 */
public final class BundleWriter {

  /** Adds the entries to the archive, which is created if missing; an entry of the same name is replaced. */
  public static void write(Path archive, List<? extends ZipEntrySource> entries) throws IOException {
    Path target = archive.resolveSibling(archive.getFileName() + ".tmp");
    Set<String> names = new HashSet<>();
    for (ZipEntrySource entry : entries) {
      names.add(entry.getPath());
    }
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
      if (Files.exists(archive)) {
        try (ZipFile in = new ZipFile(archive.toFile())) {
          for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            if (!names.contains(entry.getName())) {
              copy(in, entry, out);
            }
          }
        }
      }
      for (ZipEntrySource entry : entries) {
        out.putNextEntry(entry.getEntry());
        try (InputStream in = entry.getInputStream()) {
          if (in != null) {
            in.transferTo(out);
          }
        }
        out.closeEntry();
      }
    }
    Files.move(target, archive, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public static void writeBundle(Path archive, List<ZipEntrySource> entries) throws IOException {
    write(archive, entries);
  }

  /**
   * Copies the archive less the removed entries, transforms one entry and adds the new ones; stored entries stay
   * stored (Android maps them from the APK).
   */
  public static void repack(Path source, Path target, Predicate<String> removed, String transformed,
                            ByteArrayZipEntryTransformer transformer, List<ZipEntrySource> added) throws IOException {
    try (ZipFile in = new ZipFile(source.toFile());
         ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
      for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = e.nextElement();
        if (removed.apply(entry.getName())) {
          continue;
        }
        if (entry.getName().equals(transformed)) {
          try (InputStream data = in.getInputStream(entry)) {
            transformer.transform(data, entry, out);
          }
        } else {
          copy(in, entry, out);
        }
      }
      for (ZipEntrySource entry : added) {
        out.putNextEntry(entry.getEntry());
        try (InputStream data = entry.getInputStream()) {
          data.transferTo(out);
        }
        out.closeEntry();
      }
    }
  }

  private static void copy(ZipFile in, ZipEntry entry, ZipOutputStream out) throws IOException {
    byte[] data;
    try (InputStream stream = in.getInputStream(entry)) {
      data = stream.readAllBytes();
    }
    out.putNextEntry(copyOf(entry, data));
    out.write(data);
    out.closeEntry();
  }

  /** A new entry for the data of the entry; a stored entry stays stored (Android maps it from the APK). */
  static ZipEntry copyOf(ZipEntry entry, byte[] data) {
    ZipEntry copy = new ZipEntry(entry.getName());
    if (entry.getMethod() == ZipEntry.STORED) {
      CRC32 crc = new CRC32();
      crc.update(data);
      copy.setMethod(ZipEntry.STORED);
      copy.setSize(data.length);
      copy.setCompressedSize(data.length);
      copy.setCrc(crc.getValue());
    }
    return copy;
  }

  public static boolean isZip(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file)) {
      byte[] magic = in.readNBytes(4);
      return magic.length == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
    }
  }

  /** Reads every entry, so a broken archive fails here rather than in the dexer. */
  public static void verifyZip(Path file) throws IOException {
    try (ZipFile zip = openZipFile(file)) {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
        try (InputStream in = zip.getInputStream(e.nextElement())) {
          in.transferTo(OutputStream.nullOutputStream());
        }
      }
    }
  }

  public static ZipFile openZipFile(Path file) throws IOException {
    return new ZipFile(file.toFile());
  }
}
