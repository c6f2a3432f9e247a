/*
 * Stand-in for the JRebel agent's API: told about each request that the (servlet) container handles.
 */
package org.zeroturnaround.javarebel;

public interface RequestListener {

  /** True when the listener handled the request itself. */
  boolean rawRequest(Object request, Object response, Object requestResponseThing);

  void beforeRequest();

  void requestFinally();

  int priority();
}
