/*
 * Stand-in for the JRebel agent's API: where a plug-in's checkDependencies looks for classes without loading them.
 */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {

  /** The resource of the named class (binary name), or null when it is not there. */
  URL getClassResource(String className);
}
