package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class RebelXmlUtil {

  /**
   * @return the class path directories of all rebel.xml files that the loader sees, or null when it sees none
   */
  public static List<RebelSource> getRebelSources(ClassLoader cl) {
    RebelXmlIntegration rxi = RebelXmlIntegrationFactory.getInstance();
    try {
      List<URL> rebelXmls = Collections.list(cl.getResources(rxi.getRebelResourceName()));
      if (rebelXmls.isEmpty()) {
        return null;
      }
      List<RebelSource> result = new ArrayList<RebelSource>();
      for (URL rebelXml : rebelXmls) {
        result.addAll(Arrays.asList(rxi.getRebelClassPathSources(rebelXml)));
      }
      return result;
    } catch (IOException e) {
      LoggerFactory.getLogger("RebelXml").error("Listing rebel.xml files failed", e);
      return null;
    }
  }
}
