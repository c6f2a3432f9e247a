package org.zeroturnaround.javarebel.jersey;

import java.util.Set;

/**
 * Jersey's DeferredResourceConfig (an Application class, and the classes scanned for it) as JerseyReloader sees it
 * (JerseyPlugin adds it).
 */
public interface JrDeferredResourceConfig {

  /** Whether one of the default classes was reloaded since the last call. */
  boolean getAndResetDefaultClassesChanged();

  Class<?> getAppClass();

  Set<Class<?>> getDefaultClasses();
}
