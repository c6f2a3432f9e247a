package org.zeroturnaround.javarebel.util;

/**
 * Cuts the version that another detector finds to its first two parts (1.9.7 gives 1.9).
 */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {

  private final FrameworkVersionDetector detector;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector detector) {
    this.detector = detector;
  }

  public String detectVersion() {
    String version = detector.detectVersion();
    if (version == null) {
      return null;
    }
    String[] parts = version.split("\\.");
    return parts.length > 2 ? parts[0] + "." + parts[1] : version;
  }
}
