/*
 * Wraps a local file as a Source. It records the absolute path once, opens the file on demand, and
 * bases equality and hashing on both the path and the File object.
 */
package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class FileSource extends Source {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(FileSource.class);

  private final File file;
  private final String path;

  public FileSource(File file) {
    log.debug("Create FileSource for {}", file);
    // The path is resolved once here and then reused by getPath, equals, hashCode and toString.
    this.path = file.getAbsolutePath();
    this.file = file;
  }

  /* (non-Javadoc)
   * @see com.talnolio.jrebel.remoting.io.Source#getInputStream()
   */
  @Override
  public InputStream getInputStream() throws IOException {
    if (file.isFile()) {
      return new FileInputStream(file);
    } else {
      // For a missing path or a directory this returns null instead of throwing, so the stream
      // must be checked before use.
      return null;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    } else if(obj == this) {
      return true;
    } else if (getClass() == obj.getClass()) {
      final FileSource other = (FileSource)obj;
      // Both fields must match, and hashCode mixes the same two values, so equal objects always
      // hash alike.
      return this.path.equals(other.path) && this.file.equals(other.file);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return path.hashCode() ^ file.hashCode();
  }

  public File getFile() {
    return file;
  }

  /* (non-Javadoc)
   * @see com.talnolio.jrebel.remoting.io.Source#getPath()
   */
  @NotNull
  @Override
  public String getPath() {
    return path;
  }

  @Override
  public String toString() {
    // This calls getHash, which reads the whole file, so building the string costs a full read.
    return "FileSource{ path=["+path+"], hash=["+getHash()+"] }";
  }

}
