package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Reports the version of a framework that a plug-in integrates with, once per framework and version.
 */
public class VersionStats {

  private static final java.util.Set<String> reported = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

  private final String framework;
  private final FrameworkVersionDetector detector;

  public VersionStats(String framework, FrameworkVersionDetector detector) {
    this.framework = framework;
    this.detector = detector;
  }

  public void report() {
    String version = detector.detectVersion();
    if (reported.add(framework + " " + version)) {
      LoggerFactory.getLogger("Stats").info("Using {} {}", framework, version);
    }
  }
}
