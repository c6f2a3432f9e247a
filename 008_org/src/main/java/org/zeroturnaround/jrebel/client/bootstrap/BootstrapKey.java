package org.zeroturnaround.jrebel.client.bootstrap;

/** A JRebel version and a Java version: one bootstrap jar is generated for each pair. */
public class BootstrapKey {
  private final String jrebelVersion;
  private final String javaVersion;

  public BootstrapKey(String jrebelVersion, String javaVersion) {
    this.jrebelVersion = jrebelVersion;
    this.javaVersion = javaVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof BootstrapKey)) {
      return false;
    }
    BootstrapKey that = (BootstrapKey) o;
    return jrebelVersion.equals(that.jrebelVersion) && javaVersion.equals(that.javaVersion);
  }

  @Override
  public int hashCode() {
    return 31 * jrebelVersion.hashCode() + javaVersion.hashCode();
  }

  /** As the bootstrap cache map file keeps it. */
  @Override
  public String toString() {
    return jrebelVersion + "=" + javaVersion;
  }
}
