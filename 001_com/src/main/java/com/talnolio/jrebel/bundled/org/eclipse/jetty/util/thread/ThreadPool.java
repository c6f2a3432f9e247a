/*
 * Contract for a pool that runs submitted jobs, where dispatch hands over a job and returns a
 * boolean outcome; the sized variant adds adjustable minimum and maximum thread counts.
 */
package com.talnolio.jrebel.bundled.org.eclipse.jetty.util.thread;

public interface ThreadPool {
  boolean dispatch(Runnable job);

  void join() throws InterruptedException;

  int getThreads();

  int getIdleThreads();

  boolean isLowOnThreads();

  public interface SizedThreadPool extends ThreadPool {
    int getMinThreads();

    int getMaxThreads();

    void setMinThreads(int threads);

    void setMaxThreads(int threads);
  }
}
