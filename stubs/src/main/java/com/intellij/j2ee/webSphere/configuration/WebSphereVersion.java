package com.intellij.j2ee.webSphere.configuration;

/** Stand-in for IntelliJ IDEA Ultimate's WebSphereVersion. */
public class WebSphereVersion {
  private final int major;
  private final int minor;

  WebSphereVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  /** From WebSphere 6.1 on the server runs on IBM's JVM (with shared classes). */
  public boolean isUseIbmAlgorithm() {
    return major > 6 || (major == 6 && minor >= 1);
  }
}
