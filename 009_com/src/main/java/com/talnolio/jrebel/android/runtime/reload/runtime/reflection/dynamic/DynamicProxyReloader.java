/*
 * Runnable that, on each run, registers fresh class info for one proxy class under a new, higher
 * version number.
 */
package com.talnolio.jrebel.android.runtime.reload.runtime.reflection.dynamic;

import com.talnolio.jrebel.android.runtime.classinfo.ClassInfoRegistryClient;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicProxyReloader implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(DynamicProxyReloader.class);

  private final Class<Proxy> proxyClass;
  /**
   * The first run yields version 1; the atomic counter gives concurrent runs distinct numbers.
   */
  private final AtomicInteger reloadCount = new AtomicInteger();

  public DynamicProxyReloader(Class<Proxy> proxyClass) {
    this.proxyClass = proxyClass;
  }

  @Override
  public void run() {
    log.debug("Reloading {}", proxyClass);
    int version = reloadCount.incrementAndGet();
    final ClassInfoRegistryClient classInfoRegistry = ClassInfoRegistryClient.getInstance();
    classInfoRegistry.createProxyClassInfo(proxyClass, version);
  }
}
