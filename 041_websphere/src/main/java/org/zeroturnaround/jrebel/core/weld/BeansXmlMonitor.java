package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Watches the beans.xml file of a bean deployment archive (when it is a file).
 */
public class BeansXmlMonitor {

  private volatile File file;
  private volatile long lastModified;

  public void createMonitoredResources(URL url) {
    file = ResourceUtils.isFileURL(url) ? ResourceUtils.getFile(url) : null;
    lastModified = file == null ? 0 : file.lastModified();
  }

  /** Whether beans.xml changed since it was last read. */
  public boolean isBeansXmlChangedForRescan() {
    File f = file;
    if (f == null || f.lastModified() == lastModified) return false;
    lastModified = f.lastModified();
    return true;
  }
}
