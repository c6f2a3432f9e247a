/*
 * Marks configuration as REBEL_REMOTE_XML, taking the text as given or reading it from a file as
 * UTF-8.
 */
package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;

public class RebelRemoteXmlSource extends ConfigurationSource {
  public RebelRemoteXmlSource(String content) {
    super(content, null, Type.REBEL_REMOTE_XML);
  }

  public RebelRemoteXmlSource(File file) {
    super(readFile(file), file, Type.REBEL_REMOTE_XML);
  }
}
