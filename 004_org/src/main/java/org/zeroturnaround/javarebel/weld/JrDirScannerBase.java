/*
 * Extends the classpath scanner to collect the URIs of beans.xml files and the RebelSources that
 * supplied them. scanFile records matching files as they are walked, and scanRebelSource compares
 * the URI count before and after a source is scanned. scanForWebInfBeansXml checks the fixed
 * location inside a WAR directly.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.scanner.ClasspathScanner;

public abstract class JrDirScannerBase extends ClasspathScanner {

  protected Set<URI> beansXmlUris = new HashSet<URI>();
  /**
   * Keeps sources in the order found, each at most once.
   */
  protected LinkedHashSet<RebelSource> rebelSourcesWithBeansXml = new LinkedHashSet<RebelSource>();
  protected boolean hasRebelSources = false;

  public JrDirScannerBase(Logger log) {
    super(log);
  }

  @Override
  protected void scanRebelSource(RebelSource rebelSource, File dir) {
    // Since beansXmlUris is a set, only new URIs raise the count: going from 2 to 3 records the
    // source, but finding a known file again leaves it at 2.
    int noOfBeansXmlFiles = beansXmlUris.size();

    super.scanRebelSource(rebelSource, dir);

    // remember the source if scanning it found new beans.xml files
    if (beansXmlUris.size() > noOfBeansXmlFiles) {
      rebelSourcesWithBeansXml.add(rebelSource);
    }
  }

  protected void scanForWebInfBeansXml(RebelSource rebelSource) {
    log.trace("Found web mapping to: {}", rebelSource);
    if (rebelSource.acceptPath(CDIConstants.BEANS_XML_LOCATION_IN_WAR)) {
      File file = new File(rebelSource.getDir(), CDIConstants.BEANS_XML_LOCATION_IN_WAR);
      if (file.exists()) {
        addBeansXmlUri(file);
        rebelSourcesWithBeansXml.add(rebelSource);
      }
    }
  }

  @Override
  protected void scanFile(File file, String prefix, String rootUrl, RebelSource rebelSource) {
    if (file.getName().equals(CDIConstants.BEAN_DESCRIPTOR_FILENAME)) {
      String resourceName = getResourceName(file, rootUrl);
      // Without a source or a derivable name, the file is accepted without a pattern check;
      // super.scanFile still runs for every file.
      if (rebelSource == null || resourceName == null) {
        addBeansXmlUri(file);
      } else {
        if (rebelSource.acceptPath(resourceName)) {
          addBeansXmlUri(file);
        }
      }
    }
    super.scanFile(file, prefix, rootUrl, rebelSource);
  }

  private void addBeansXmlUri(File file) {
    beansXmlUris.add(file.toURI());
    if (log.isTraceEnabled()) {
      log.trace("Found beans.xml: {}", file.getAbsolutePath());
    }
  }

  /**
   * Strips rootUrl off the file's URL and assumes it is a prefix. For example, root
   * "file:/app/classes/" and file "file:/app/classes/META-INF/beans.xml" give
   * "META-INF/beans.xml". It returns null when rootUrl is null or the URL is malformed.
   */
  private String getResourceName(File file, String rootUrl) {
    String resourceName = null;
    try {
      if (rootUrl == null) {
        return null;
      }
      String fileUrl = file.toURI().toURL().toString();
      resourceName = fileUrl.substring(rootUrl.length(), fileUrl.length());
    } catch (MalformedURLException e) {
      log.warn("Failed to parse resourceName when scanning");
    }
    return resourceName;
  }

}
