/*
 * Stand-in for the JRebel agent's API: the servlet context of a web application, as the agent hands it to plug-ins.
 */
package org.zeroturnaround.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

public interface RebelServletContext {

  String getRealPath(String path);

  URL getResource(String path) throws MalformedURLException;
}
