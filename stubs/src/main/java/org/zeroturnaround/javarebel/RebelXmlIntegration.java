/*
 * Stand-in for the JRebel agent's API: reads rebel.xml files.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

public interface RebelXmlIntegration {

  /** The name of the rebel.xml resource. */
  String getRebelResourceName();

  /** The class path directories of a rebel.xml. */
  RebelSource[] getRebelClassPathSources(URL rebelXml);

  /** The class path directories of the rebel.xml at the root of a directory or jar. */
  RebelSource[] getRebelClassPathSources(File archive);

  /** The web directories of the rebel.xml at the root (or in WEB-INF/classes) of a directory or war. */
  RebelSource[] getRebelWebSources(File archive);
}
