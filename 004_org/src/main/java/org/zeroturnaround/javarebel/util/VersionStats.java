package org.zeroturnaround.javarebel.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Reports the version of a framework that a plug-in integrates with, once per framework and version.
 */
public class VersionStats {

  private static final Set<String> reported = Collections.synchronizedSet(new HashSet<String>());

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
