/*
 * Stand-in for the JRebel agent's plug-in API (the maker's agent can't be had): the interface that every agent
 * plug-in implements and that the agent, and the configuration wizard's plug-in reader, call.
 */
package org.zeroturnaround.javarebel;

public interface Plugin {

  /** Called before the plug-in is used: true when what it integrates with is on the class path. */
  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  /** Registers the plug-in's processors and listeners. */
  void preinit();

  String getId();

  default String getName() {
    return null;
  }

  String getDescription();

  default String getAuthor() {
    return null;
  }

  default String getWebsite() {
    return null;
  }

  default String getSupportedVersions() {
    return null;
  }

  default String getTestedVersions() {
    return null;
  }
}
