package org.zeroturnaround.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/** Executors of daemon threads with readable names, so that a plug-in's background work never keeps the IDE alive. */
public class ExecutorUtil {

  /**
   * @param nameFormat thread name with a %d for the thread's number, e.g. "rebel-nightly-lookup-%d"
   */
  public static ScheduledExecutorService newSingleThreadExecutor(final String nameFormat) {
    final AtomicInteger count = new AtomicInteger();
    return Executors.newSingleThreadScheduledExecutor(runnable -> {
      Thread thread = new Thread(runnable, String.format(nameFormat, count.incrementAndGet()));
      thread.setDaemon(true);
      return thread;
    });
  }
}
