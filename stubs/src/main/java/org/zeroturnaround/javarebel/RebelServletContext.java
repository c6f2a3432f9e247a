/*
 * Stand-in for the JRebel agent's API: the agent's view of a web application's servlet context.
 */
package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

public interface RebelServletContext {

  String getContextPath();

  void setAttribute(String key, Object value);

  void removeAttribute(String key);

  Object getAttribute(String key);

  String getInitParameter(String key);

  String getRealPath(String path);

  URL getResource(String path) throws MalformedURLException;

  InputStream getResourceAsStream(String path);

  Set<String> getResourcePaths(String path);
}
