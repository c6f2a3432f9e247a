/*
 * Maps resource paths to files inside the source directories that rebel.xml files declare, and
 * returns URLs only for files that exist on disk. The constructor reads every given rebel.xml once
 * into a fixed array of sources. getResource then scans that array in order, so earlier sources
 * win over later ones.
 */
package org.zeroturnaround.javarebel.integration.jasper;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class RebelResourceLookup {

  private static final Logger log = LoggerFactory.getLogger("Jasper");
  /**
   * Built once in the constructor and never changed; it is empty when no rebel.xml could be read.
   */
  private final RebelSource[] sources;

  public RebelResourceLookup(Enumeration<URL> rebelXmls) {
    List<RebelSource> list = new ArrayList<RebelSource>();
    // A null enumeration yields an empty lookup whose getResource always returns null.
    if (rebelXmls != null) {
      while (rebelXmls.hasMoreElements()) {
        // A rebel.xml that fails to read is logged and skipped, so the remaining ones still
        // contribute sources.
        try {
          URL rebelXml = rebelXmls.nextElement();
          RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(rebelXml);
          if (rebelSources != null) {
            list.addAll(Arrays.asList(rebelSources));
          }
        } catch (Exception ex) {
          log.error("Reading rebel.xml failed", ex);
        }
      }
    }
    sources = list.toArray(new RebelSource[0]);
  }

  /**
   * Finds resource in one of the rebel-XML resources source roots.
   *
   * @param name resource path
   * @return first matching resource or null when none matched
   */
  public URL getResource(String name) {
    for (int i = 0; i < sources.length; i++) {
      RebelSource source = sources[i];
      // A source that rejects the path, or lacks the file, is passed over; e.g. "/a.jsp" with dir
      // /src resolves to /src/a.jsp only if that file exists.
      if (source.acceptPath(name)) {
        File file = new File(source.getDir(), name);
        if (file.exists()) {
          URL url = IoUtil.getURL(file);
          log.trace("Mapped " + name + " -> " + url);
          return url;
        }
      }
    }
    return null;
  }

}
