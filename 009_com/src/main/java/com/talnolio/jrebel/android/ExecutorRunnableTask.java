/*
 * Runs a plain runnable on an executor as an agent listener. start submits it and keeps the
 * future; stop cancels that future and clears it. A non-null future means started, so starting
 * twice or stopping first throws IllegalStateException. After stop, the task may be started again.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.InitResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutorRunnableTask implements AgentListener {

  private static final Logger log = LoggerFactory.getLogger(ExecutorRunnableTask.class);

  private final ExecutorService executor;
  private final Runnable task;

  private volatile Future<?> future;

  public ExecutorRunnableTask(ExecutorService executor, Runnable task) {
    this.executor = executor;
    this.task = task;
  }

  @Override
  public final synchronized void start(InitResult init) {
    if (future != null) throw new IllegalStateException("Task has already started.");

    log.debug("Starting {}", task);
    future = executor.submit(task);
  }

  @Override
  public final synchronized void stop() {
    if (future == null) throw new IllegalStateException("Task has not been started.");

    log.debug("Cancelling {}", task);
    // Passing true interrupts the running thread, so the task stops only if it responds to
    // interruption.
    future.cancel(true);
    future = null;
  }

}
