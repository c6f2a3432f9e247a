/*
 * Records a change stamp per resource path while visiting resources, then folds all stamps into
 * one Adler-32 value. Zip entries use their CRC when it is known. Other resources, and zip entries
 * with an unknown CRC, fall back to last-modified milliseconds. Resources with neither get no
 * stamp.
 */
package com.talnolio.jrebel.android;

import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;

import org.slf4j.LoggerFactory;

public class FileStampCollector implements EntryVisitor {

  /**
   * Sorted by path, so checksum gives the same value whatever order the resources were visited in.
   * A repeated path keeps its last stamp.
   */
  public final Map<String, String> stamps = new TreeMap<String, String>();

  static {
    LoggerFactory.getLogger(FileStampCollector.class);
  }

  @Override
  public void accept(Resource f) {
    String path = f.getPathString();

    String stamp = null;
    if ((f instanceof ZipClassFile)) {
      ZipEntry entry = ((ZipClassFile) f).entry;
      if (entry.getName().equals("META-INF/MANIFEST.MF")) {
        // The manifest never gets a stamp.
        return;
      } else {
        long crc = entry.getCrc();
        // ZipEntry reports -1 when the CRC is unknown, so that case falls through to the
        // timestamp.
        if (crc != -1) {
          stamp = String.valueOf(crc);
        }
      }
    }

    if (stamp == null) {
      FileTime lastModifiedTime = f.getLastModifiedTime();
      if (lastModifiedTime != null) {
        stamp = String.valueOf(lastModifiedTime.toMillis());
      }
    }

    if (stamp != null) {
      stamps.put(path, stamp);
    }
  }


  public final long checksum() {
    Checksum checksum = new Adler32();
    // Example: stamps {a.class=12} feed the bytes of a.class and then of 12. An empty map returns
    // the Adler-32 starting value 1.
    for (Map.Entry<String, String> e : stamps.entrySet()) {
      updateChecksum(checksum, e.getKey());
      updateChecksum(checksum, e.getValue());
    }
    return checksum.getValue();
  }


  private static void updateChecksum(Checksum checksum, String value) {
    if (value != null) {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      checksum.update(bytes, 0, bytes.length);
    }
  }
}
