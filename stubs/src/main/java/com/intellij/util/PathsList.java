package com.intellij.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for IntelliJ IDEA's PathsList: a class path. */
public class PathsList {
  private final List<String> paths = new ArrayList<String>();

  public void add(String path) {
    paths.add(path);
  }

  public void add(File file) {
    add(file.getPath());
  }

  public List<String> getPathList() {
    return new ArrayList<String>(paths);
  }

  public String getPathsString() {
    return String.join(File.pathSeparator, paths);
  }
}
