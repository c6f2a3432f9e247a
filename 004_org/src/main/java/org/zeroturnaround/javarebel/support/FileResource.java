package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * A resource that is a file.
 */
public class FileResource implements Resource {

  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  public byte[] getBytes() {
    try {
      return file.isFile() ? IoUtil.getBytesAndClose(new FileInputStream(file)) : null;
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  public long lastModified() {
    return file.lastModified();
  }

  public URL toURL() {
    return IoUtil.getURL(file);
  }

  public String toString() {
    return file.toString();
  }
}
