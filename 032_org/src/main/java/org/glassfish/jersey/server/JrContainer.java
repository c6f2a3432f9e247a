package org.glassfish.jersey.server;

/**
 * A Jersey 2 container that the plug-in can reload (added to the containers by the core module's processors).
 */
public interface JrContainer {

  ResourceConfig getConfiguration();

  String getRealPath(String path);

  void jrReload();
}
