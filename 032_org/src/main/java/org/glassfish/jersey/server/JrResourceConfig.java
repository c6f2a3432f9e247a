package org.glassfish.jersey.server;

import java.util.Set;

/**
 * What ResourceConfigCBP adds to {@link ResourceConfig}.
 */
public interface JrResourceConfig {

  Object getJrApplication();

  void refresh();

  Set<Class<?>> rescan();

  Set<Class<?>> getClasses();

  Set<Object> getSingletons();
}
