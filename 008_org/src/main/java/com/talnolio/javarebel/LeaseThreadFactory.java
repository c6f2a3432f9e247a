/*
 * Makes daemon worker threads, numbered from 1 and with no context class loader, so lease work
 * never keeps the JVM alive.
 */
package com.talnolio.javarebel;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class LeaseThreadFactory implements ThreadFactory {

  private final AtomicInteger threadCounter = new AtomicInteger(0);

  @Override
  public Thread newThread(Runnable r) {
    final Thread thread = new Thread(r, "rebel-leaseManager-" + threadCounter.incrementAndGet());
    thread.setContextClassLoader(null);
    thread.setDaemon(true);

    return thread;
  }
}
