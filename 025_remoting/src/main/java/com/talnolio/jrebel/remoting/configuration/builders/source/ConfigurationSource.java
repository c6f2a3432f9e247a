/*
 * Holds configuration text together with the file it came from, if any, and whether it is
 * REBEL_XML or REBEL_REMOTE_XML. Subclasses either take the text directly, with no file, or read a
 * file as UTF-8 through readFile before calling the constructor.
 */
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class ConfigurationSource {
  static String readFile(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // An I/O failure while reading aborts construction of the source with an unchecked
      // exception.
      throw new IllegalStateException(e);
    }
  }
  private final String content;
  private final File file;
  private final Type type;

  enum Type {
    REBEL_XML,
    REBEL_REMOTE_XML
  }

  ConfigurationSource(String content, File file, Type type) {
    this.content = content;
    this.file = file;
    this.type = type;
  }

  @Override
  public String toString() {
    return "ConfigurationSource [type=" + type + ", content=" + content + ", path=" + getPathDescription() + "]";
  }

  public String getContent() {
    return content;
  }

  public String getPathDescription() {
    // A source built from a string has no file, so it reports "virtual" instead of a path.
    return file == null ? "virtual" : file.getAbsolutePath();
  }
}
