package org.zeroturnaround.zip;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Stand-in for zt-zip's ByteSource: a ZIP entry with the given bytes.
 */
public class ByteSource implements ZipEntrySource {
  private final String path;
  private final byte[] bytes;

  public ByteSource(String path, byte[] bytes) {
    this.path = path;
    this.bytes = bytes;
  }

  public String getPath() {
    return path;
  }

  public ZipEntry getEntry() {
    ZipEntry entry = new ZipEntry(path);
    entry.setSize(bytes.length);
    entry.setTime(System.currentTimeMillis());
    return entry;
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }
}
