package com.ibm.ws.cdi.impl.utils;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive;
import com.ibm.wsspi.adaptable.module.Container;

/** Stands in for Liberty's CDI scanning in the Weld 2 WebSphere plug-in's test: an archive that holds one class. */
public class LibertyScanningUtils {

  public static Set<String> scanForAllClassNames(Container container, String path) {
    Set<String> result = new HashSet<String>();
    result.add(path);
    return result;
  }

  public static Set<String> scanForAllClassNames(WebSphereBeanDeploymentArchive.Type type, Container container) {
    return scanForAllClassNames(container, "com/example/Deployed");
  }

  public static URL scanForBeansXml(Container moduleContainer, WebSphereBeanDeploymentArchive.Type type, String path) {
    return null;
  }
}
