package org.zeroturnaround.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for zt-zip's ZipUtil (the maker's library, not fetched), over java.util.zip: the calls the Android service
 * and the Android Studio plug-in make. Errors come as UncheckedIOException, as zt-zip's ZipException is unchecked.
 */
public class ZipUtil {

  /** The bytes of the entry, or null if the ZIP file has no such entry. */
  public static byte[] unpackEntry(File zip, String name) {
    try (ZipFile zf = new ZipFile(zip)) {
      ZipEntry entry = zf.getEntry(name);
      if (entry == null) {
        return null;
      }
      try (InputStream in = zf.getInputStream(entry)) {
        return in.readAllBytes();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Writes the entry to the file; false if the ZIP file has no such entry. */
  public static boolean unpackEntry(File zip, String name, File file) {
    byte[] bytes = unpackEntry(zip, name);
    if (bytes == null) {
      return false;
    }
    try {
      Files.write(file.toPath(), bytes);
      return true;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A new ZIP file holding the file under the given name. */
  public static void packEntry(File file, File zip, String name) {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
      addEntry(out, new FileSource(name, file));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Packs the entries into a new ZIP file. */
  public static void pack(ZipEntrySource[] entries, File zip) {
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
      for (ZipEntrySource entry : entries) addEntry(out, entry);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Replaces the content of an existing entry; false if the ZIP file has no such entry. */
  public static boolean replaceEntry(File zip, String name, byte[] bytes) {
    File tmp = new File(zip.getPath() + ".tmp");
    boolean found = false;
    try (ZipFile zf = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp.toPath()))) {
      for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements(); ) {
        ZipEntry entry = entries.nextElement();
        if (entry.getName().equals(name)) {
          addEntry(out, new ByteSource(name, bytes));
          found = true;
        } else {
          out.putNextEntry(new ZipEntry(entry.getName()));
          try (InputStream in = zf.getInputStream(entry)) {
            in.transferTo(out);
          }
          out.closeEntry();
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    try {
      if (found) {
        Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } else {
        Files.delete(tmp.toPath());
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return found;
  }

  static void addEntry(ZipOutputStream out, ZipEntrySource source) throws IOException {
    out.putNextEntry(source.getEntry());
    try (InputStream in = source.getInputStream()) {
      if (in != null) {
        in.transferTo(out);
      }
    }
    out.closeEntry();
  }
}
