package com.intellij.javaee.web;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

/** Stand-in for IntelliJ IDEA Ultimate's WebRoot: a web resource directory and the path it has in the application. */
public class WebRoot {
  private final File directory;
  private final String uri;

  public WebRoot(File directory, String uri) {
    this.directory = directory;
    this.uri = uri;
  }

  public VirtualFile getFile() {
    return directory.isDirectory() ? new VirtualFile(directory) : null;
  }

  public String getDirectoryUrl() {
    return "file://" + directory.getPath().replace(File.separatorChar, '/');
  }

  public String getURI() {
    return uri;
  }
}
