/*
 * Re-opens the archive behind a zip class path from its stored file path. Each open call builds a
 * new ZipFile and a new ZipClassPath, stamped with ClassNameMapper.lastModifiedTime for that path.
 */
package com.talnolio.jrebel.android;

import com.zt.jrebel.android.service.transform.app.input.ZipClassPath;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Opens the ZIP class path from the JAR file path.
 */
public final class JarClassPath extends ReopenZipClassPath {

  private String jarPath;

  public JarClassPath(ZipClassPath delegate, String jarPath) {
    super(delegate);
    this.jarPath = jarPath;
  }

  @Override
  protected final ZipClassPath open() throws IOException {
    return new ZipClassPath(new ZipFile(jarPath), ClassNameMapper.lastModifiedTime(jarPath));
  }

}
