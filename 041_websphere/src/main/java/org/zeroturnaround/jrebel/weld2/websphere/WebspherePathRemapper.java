/*
 * Maps resource names onto files in the directories that rebel.xml configuration describes for an
 * archive, so lookups can see changed files. A constructor gathers RebelSource entries for the
 * given paths into a fixed array. Then remap walks that array in order and returns the first
 * existing file as a URL. The injected code from AbstractClassicCDIArchiveCBP builds one per
 * archive and calls remap first in getResource.
 */
package org.zeroturnaround.jrebel.weld2.websphere;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class WebspherePathRemapper {

  private static final Logger log = LoggerFactory.getLogger(Weld2WebspherePlugin.PRODUCT_PREFIX);

  private final RebelSource[] sources;

  public WebspherePathRemapper(String resourcesPath, String binariesPath) {

    StopWatch sw = log.createStopWatch("WebspherePathRemapper#new");
    try {
      List<RebelSource> sources = new ArrayList<RebelSource>();
      if (resourcesPath != null) {
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(resourcesPath)));
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(resourcesPath)));
      }
      // The binaries path is skipped when it equals the resources path, so the same sources are
      // not added twice.
      if (binariesPath != null && !binariesPath.equals(resourcesPath)) {
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(binariesPath)));
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(binariesPath)));
      }

      log.info("new WebspherePathRemapper [{}; {}; {}]", new Object[]{resourcesPath, binariesPath, sources});
      this.sources = sources.toArray(new RebelSource[0]);
    } finally {
      sw.stop();
    }
  }

  /**
   * For a single archive path, only classpath sources are gathered and web sources are left out.
   */
  public WebspherePathRemapper(String archivePath) {

    StopWatch sw = log.createStopWatch("WebspherePathRemapper#new#simple");
    try {
      List<RebelSource> sources = new ArrayList<RebelSource>();
      if (archivePath != null) {
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(archivePath)));
      }

      log.info("new WebspherePathRemapper [{}; {}]", archivePath, sources);
      this.sources = sources.toArray(new RebelSource[0]);
    } finally {
      sw.stop();
    }
  }

  /**
   * The factory may return null arrays, and these are ignored, so sources only ever holds real
   * entries.
   */
  private void addAll(List<RebelSource> sources, RebelSource[] cp) {
    if (cp != null) {
      sources.addAll(Arrays.asList(cp));
    }
  }

  /**
   * The first source wins, so resources-path sources shadow binaries-path ones. A source must both
   * accept the path and hold a regular file for it. Null means no match, and the caller then runs
   * its own lookup.
   */
  public URL remap(String resource) {
    for (RebelSource source : sources) {
      try {
        if (!source.acceptPath(resource)) {
          continue;
        }

        File file = new File(source.getDir(), resource);
        if (!file.isFile()) {
          continue;
        }

        return file.toURI().toURL();
      } catch (MalformedURLException e) {
        log.error("source: " + source + "; resource: " + resource, e);
      }
    }
    return null;
  }
}
