package org.zeroturnaround.javarebel.util;

/**
 * Finds the version of the framework that a plug-in integrates with.
 */
public interface FrameworkVersionDetector {

  /**
   * @return the version, or null when it can't be told
   */
  String detectVersion();
}
