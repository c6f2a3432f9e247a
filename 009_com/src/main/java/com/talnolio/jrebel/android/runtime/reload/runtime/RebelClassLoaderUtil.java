package com.talnolio.jrebel.android.runtime.reload.runtime;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RebelClassLoaderUtil {

  private static final Logger logger = LoggerFactory.getLogger(RebelClassLoaderUtil.class);

  private static final Map<ClassLoader, RebelRuntime> runtimes = Collections.synchronizedMap(new WeakHashMap<ClassLoader, RebelRuntime>());

  public static void registerRebelClassLoader(ClassLoader paramClassLoader) {
    logger.debug("register rebel runtime for {}", paramClassLoader);
    synchronized (runtimes) {
      if (!runtimes.containsKey(paramClassLoader)) {
        runtimes.put(paramClassLoader, new RebelRuntime(paramClassLoader));
      }
    }
  }

  public static RebelRuntime getRebelRuntime(ClassLoader paramClassLoader) {
    return runtimes.get(paramClassLoader);
  }
}
