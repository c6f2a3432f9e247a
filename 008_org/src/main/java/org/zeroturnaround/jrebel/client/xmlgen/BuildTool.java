package org.zeroturnaround.jrebel.client.xmlgen;

/**
 * The build tool a rebel.xml was generated for.
 */
public enum BuildTool {
  MAVEN("maven"), GRADLE("gradle");

  private final String name;

  BuildTool(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** @return the build tool of that name, or null */
  public static BuildTool find(String name) {
    for (BuildTool tool : values()) {
      if (tool.name.equals(name)) {
        return tool;
      }
    }
    return null;
  }
}
