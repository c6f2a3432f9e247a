/*
 * Holds configuration text together with the file it came from and which of two XML configuration
 * kinds it is. The constructor is package-private, so only subclasses in this package can create
 * one, and they can load file text through readFile.
 */
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;

public abstract class ConfigurationSource {

  enum Type {

    REBEL_XML, REBEL_REMOTE_XML;
  }

  private final String content;
  private final File file;
  private final Type type;

  /**
   * Reads the whole file as UTF-8 and rethrows an IOException as an unchecked
   * IllegalStateException.
   */
  static String readFile(File path) {
    try {
      return FileUtils.readFileToString(path, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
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

  /**
   * A null file marks content that did not come from disk, and that content is reported as
   * "virtual".
   */
  public String getPathDescription() {
    return (file == null) ? "virtual" : file.getAbsolutePath();
  }
}
