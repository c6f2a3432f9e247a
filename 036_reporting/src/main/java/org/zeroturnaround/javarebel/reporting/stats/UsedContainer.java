package org.zeroturnaround.javarebel.reporting.stats;

/**
 * An application server that JRebel has run in: its name, version, and for unknown servers the main class and jar.
 */
public class UsedContainer {

  public final String name;
  public final String version;
  public final String mainClass;
  public final String mainJar;

  public UsedContainer(String name, String version, String mainClass, String mainJar) {
    this.name = name;
    this.version = version;
    this.mainClass = mainClass;
    this.mainJar = mainJar;
  }
}
