/*
 * Stand-in for the JRebel agent's API: where plug-ins register listeners of the container's requests.
 */
package org.zeroturnaround.javarebel;

public interface RequestIntegration {

  void addRequestListener(RequestListener listener);
}
