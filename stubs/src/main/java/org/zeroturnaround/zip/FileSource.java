package org.zeroturnaround.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Stand-in for zt-zip's FileSource: a ZIP entry with the content of a file.
 */
public class FileSource implements ZipEntrySource {
  private final String path;
  private final File file;

  public FileSource(String path, File file) {
    this.path = path;
    this.file = file;
  }

  public String getPath() {
    return path;
  }

  public ZipEntry getEntry() {
    ZipEntry entry = new ZipEntry(path);
    entry.setSize(file.length());
    entry.setTime(file.lastModified());
    return entry;
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }
}
