/*
 * Stand-in for the JRebel agent's API: a class or resource found by the agent (a file or a jar entry).
 */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Resource {

  byte[] getBytes();

  long lastModified();

  URL toURL();
}
