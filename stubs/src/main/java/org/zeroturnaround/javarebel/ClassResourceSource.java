/*
 * Stand-in for the JRebel agent's API: where a plug-in's checkDependencies looks for classes and resources without
 * loading them.
 */
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {

  /** The resource of the named class (binary name), or null when it is not there. */
  Resource getClassResource(String className);

  Resource getLocalResource(String name);

  Resource[] getLocalResources(String name);
}
