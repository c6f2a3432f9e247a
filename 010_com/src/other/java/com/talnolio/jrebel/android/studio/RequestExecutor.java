/*
 * Runs each Runnable handed to a() on a thread pool and shuts that pool down on close.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.http.NanoHTTPD;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class RequestExecutor implements NanoHTTPD.a, Closeable {

  private final ExecutorService executor;

  public static RequestExecutor create() {
    // A SynchronousQueue holds no tasks, so each submission goes to an idle thread or to a new
    // one; the pool has no fixed upper limit, and threads beyond the two core ones end after 60
    // seconds idle.
    ThreadPoolExecutor executor = new java.util.concurrent.ThreadPoolExecutor(
        2,
        Integer.MAX_VALUE,
        60,
        TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(),
        new ThreadFactory() {
          private final AtomicInteger threadCounter = new AtomicInteger();

          @Override
          public Thread newThread(Runnable r) {
            Thread result = new Thread(r, "Request Processor (#" + threadCounter.incrementAndGet() + ")");
            // Daemon threads do not keep the JVM alive; they are named Request Processor (#1),
            // (#2) and so on.
            result.setDaemon(true);
            return result;
          }
        }
    );
    return new RequestExecutor(executor);
  }

  public RequestExecutor(ExecutorService executor) {
    this.executor = executor;
  }

  @Override
  public void a(Runnable code) {
    executor.execute(code);
  }

  @Override
  public void close() {
    // shutdown lets running tasks finish but rejects new ones, which the default policy reports
    // with a RejectedExecutionException.
    executor.shutdown();
  }
}
