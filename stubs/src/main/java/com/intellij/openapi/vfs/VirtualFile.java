package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stand-in for IntelliJ IDEA's VirtualFile: a file of the local file system, read and written directly. */
public class VirtualFile {
  final File file;
  private Charset charset = StandardCharsets.UTF_8;

  public VirtualFile(File file) {
    this.file = file.getAbsoluteFile();
  }

  public String getName() {
    return file.getName();
  }

  public String getPresentableName() {
    return getName();
  }

  public String getPath() {
    return file.getPath().replace(File.separatorChar, '/');
  }

  public String getCanonicalPath() {
    try {
      return file.getCanonicalPath().replace(File.separatorChar, '/');
    } catch (IOException e) {
      return getPath();
    }
  }

  public VirtualFile getParent() {
    return file.getParentFile() == null ? null : new VirtualFile(file.getParentFile());
  }

  public boolean exists() {
    return file.exists();
  }

  public VirtualFile findOrCreateChildData(Object requestor, String name) throws IOException {
    File child = new File(file, name);
    if (!child.exists()) {
      file.mkdirs();
      if (!child.createNewFile()) throw new IOException("Cannot create " + child);
    }
    return new VirtualFile(child);
  }

  public VirtualFile findChild(String name) {
    File child = new File(file, name);
    return child.exists() ? new VirtualFile(child) : null;
  }

  public long getModificationStamp() {
    return file.lastModified();
  }

  public java.io.InputStream getInputStream() throws IOException {
    return new java.io.FileInputStream(file);
  }

  public void refresh(boolean asynchronous, boolean recursive) {
  }

  public Charset getCharset() {
    return charset;
  }

  public void setCharset(Charset charset) {
    this.charset = charset;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && ((VirtualFile) o).file.equals(file);
  }

  @Override
  public int hashCode() {
    return file.hashCode();
  }

  @Override
  public String toString() {
    return getPath();
  }
}
