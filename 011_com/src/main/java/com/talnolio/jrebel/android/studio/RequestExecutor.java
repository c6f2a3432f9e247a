/*
 * Runs NanoHTTPD client connections on a thread pool whose threads carry the logging context
 * captured when the pool was created.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.MDC;

/**
 * Executes all requests with a cached thread pool.
 * Preserves the MDC context map of the creating thread.
 */
class RequestExecutor implements NanoHTTPD.AsyncRunner, Closeable {

  public static RequestExecutor createDefault() {
    final Map<String, String> copyOfContextMap = MDC.getCopyOfContextMap();
    // Two core threads, no upper bound and a SynchronousQueue: each task goes straight to an idle
    // thread or a new thread is started, and threads beyond the first two end after 60 idle
    // seconds.
    ThreadPoolExecutor executorService = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
        new ThreadFactory() {
          private final AtomicInteger threadCount = new AtomicInteger();

          @Override
          public Thread newThread(final Runnable runnable) {
            Thread thread = new Thread(new Runnable() {
              @Override
              public void run() {
                // The map is the one copied in createDefault, not the submitter's at task time,
                // and it is set once per new thread; getCopyOfContextMap can return null when no
                // context exists.
                if (copyOfContextMap != null) {
                  MDC.setContextMap(copyOfContextMap);
                }
                runnable.run();
              }
            }, "Request Processor (#" + threadCount.incrementAndGet() + ")");
            // Daemon threads do not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
          }
        });

    return new RequestExecutor(executorService);
  }

  private final ExecutorService executor;

  public RequestExecutor(ExecutorService executor) {
    this.executor = executor;
  }

  @Override
  public void exec(NanoHTTPD.ClientHandler runnable) {
    executor.execute(runnable);
  }

  @Override
  public void closed(NanoHTTPD.ClientHandler clientHandler) {
  }

  @Override
  public void closeAll() {
  }

  /**
   * shutdown refuses new connections but lets running ones finish; closed and closeAll do nothing,
   * so connections are not tracked here.
   */
  @Override
  public void close() {
    executor.shutdown();
  }
}
