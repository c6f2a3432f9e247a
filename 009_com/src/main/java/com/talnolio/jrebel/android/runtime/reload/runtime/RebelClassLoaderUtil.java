/*
 * Keeps one RebelRuntime per class loader in a synchronized weak map, so an entry goes away once
 * its loader is otherwise unreachable; getRebelRuntime returns null for a loader never registered.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RebelClassLoaderUtil {

  private static final Logger logger = LoggerFactory.getLogger(RebelClassLoaderUtil.class);

  private static final Map<ClassLoader, RebelRuntime> runtimes = Collections.synchronizedMap(new WeakHashMap<ClassLoader, RebelRuntime>());

  public static void registerRebelClassLoader(ClassLoader classLoader) {
    logger.debug("register rebel runtime for {}", classLoader);
    // Locking on the map makes the check and the insert one step, so two threads registering the
    // same loader still create only one runtime.
    synchronized (runtimes) {
      if (!runtimes.containsKey(classLoader)) {
        runtimes.put(classLoader, new RebelRuntime(classLoader));
      }
    }
  }

  public static RebelRuntime getRebelRuntime(ClassLoader classLoader) {
    return runtimes.get(classLoader);
  }
}
