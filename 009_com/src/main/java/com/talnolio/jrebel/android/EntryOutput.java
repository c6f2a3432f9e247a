package com.talnolio.jrebel.android;

import java.io.Closeable;
import java.nio.file.Path;

/**
 * Where instrumented class files and resources are written: a jar, a directory or nowhere.
 */
public interface EntryOutput extends Closeable {
  void writeEntry(String name, byte[] content);

  Path getPath();
}
