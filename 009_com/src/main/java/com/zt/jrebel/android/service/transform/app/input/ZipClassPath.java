/*
 * Presents an open zip archive as a resource container whose entries can be looked up by name or
 * visited one by one. Each resource handed out is a ZipClassFile sharing this ZipFile and the
 * modification time captured at construction. That time is compared against the file on disk to
 * tell whether the archive was rewritten after opening. close() closes the shared ZipFile, after
 * which resources handed out earlier can no longer read from it.
 */
package com.zt.jrebel.android.service.transform.app.input;

import com.talnolio.jrebel.android.ClassNameMapper;
import com.talnolio.jrebel.android.EntryVisitor;
import com.talnolio.jrebel.android.Resource;
import com.talnolio.jrebel.android.ResourceContainer;
import com.talnolio.jrebel.android.ZipClassFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ZipClassPath implements ResourceContainer {

  private volatile ZipFile zipFile;
  private final FileTime modified;


  public ZipClassPath(ZipFile zipFile, FileTime modified) {
    this.zipFile = zipFile;
    this.modified = modified;
  }

  @Override
  public final Resource find(String name) {
    // Returns null for an unknown name rather than throwing.
    final ZipEntry entry = zipFile.getEntry(name);
    if (entry == null) {
      return null;
    }
    return new ZipClassFile(zipFile, modified, entry);
  }

  @Override
  public final void forEachResource(EntryVisitor visitor) {
    // Becomes true once a non-directory entry has been visited.
    boolean hasContent = false;
    final Enumeration<? extends ZipEntry> entries = zipFile.entries();
    while (entries.hasMoreElements()) {
      final ZipEntry entry;
      try {
        entry = entries.nextElement();
      }
      catch (IllegalArgumentException e) {
        // Only an error before any file entry is reported as a malformed archive. A "MALFORMED"
        // failure after some files were visited, or any other message, is rethrown unchanged.
        if (!hasContent && e.getMessage().contains("MALFORMED")) {
          // the file is not a valid zip
          throw new MalformedZipException("Could not get any elements from " + zipFile.getName(), e);
        }
        else {
          throw e;
        }
      }
      // Directories are skipped and never reach the visitor.
      if (entry.isDirectory()) {
        continue;
      }
      hasContent = true;
      visitor.accept(new ZipClassFile(zipFile, modified, entry));
    }
  }

  /** Whether the file was written since it was opened: an open zip keeps the entries it read then (a deleted file's too). */
  public final boolean isModified() throws IOException {
    // A deleted file yields false, because the existence check fails before the times are
    // compared.
    return Files.exists(Paths.get(zipFile.getName())) && !modified.equals(ClassNameMapper.lastModifiedTime(zipFile.getName()));
  }

  public static class MalformedZipException extends RuntimeException {
    public MalformedZipException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  @Override
  public final void close() throws IOException {
    zipFile.close();
  }

  @Override
  public final String toString() {
    return "Zip[" + zipFile.getName() + "]";
  }
}
