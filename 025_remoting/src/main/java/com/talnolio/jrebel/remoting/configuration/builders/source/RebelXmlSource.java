/*
 * Marks configuration as REBEL_XML, taking the text as given or reading it from a file as UTF-8.
 */
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;

public class RebelXmlSource extends ConfigurationSource {
  public RebelXmlSource(String content) {
    super(content, null, Type.REBEL_XML);
  }

  public RebelXmlSource(File file) {
    super(readFile(file), file, Type.REBEL_XML);
  }
}
