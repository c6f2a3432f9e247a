package org.zeroturnaround.javarebel.integration.spring.core;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Removes a reloaded class from the caches of Spring's ReflectionUtils (its declared methods and fields).
 */
public class ReflectionUtilsCacheClearer implements ClassEventListener {

  private final Map<?, ?> cache;

  private ReflectionUtilsCacheClearer(Map<?, ?> cache) {
    this.cache = cache;
  }

  public static void init(Map<?, ?> cache) {
    ReloaderFactory.getInstance().addClassReloadListener(new ReflectionUtilsCacheClearer(cache));
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    cache.remove(klass);
  }

  public int priority() {
    return PRIORITY_CORE + 9900;
  }
}
