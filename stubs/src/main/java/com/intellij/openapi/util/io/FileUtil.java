package com.intellij.openapi.util.io;

import java.io.File;

/** Stand-in for IntelliJ IDEA's FileUtil. */
public class FileUtil {
  public static String toSystemDependentName(String path) {
    return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }
}
