/*
 * Runs a cancellable task on an executor as an agent listener. start creates a fresh cancellation
 * token and submits the task with it, and stop cancels that token. The token field is the shared
 * state, guarded by synchronizing both methods. A non-null token means started, so a second start
 * or a stop before start throws IllegalStateException, while stop followed by start is allowed.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.json.InitResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancellableExecutorTask implements AgentListener {

  private static final Logger log = LoggerFactory.getLogger(CancellableExecutorTask.class);

  private final ExecutorService executor;
  private final CancellableTask task;

  private CancellationToken token;

  public CancellableExecutorTask(ExecutorService executor, CancellableTask task) {
    this.executor = executor;
    this.task = task;
  }

  @Override
  public final synchronized void start(InitResult init) {
    if (token != null) throw new IllegalStateException("Task has already started.");

    // The callable captures this local, so the submitted run keeps its own token even after stop
    // clears the field and a later start creates another.
    final CancellationToken current = CancellationToken.create();
    token = current;
    log.debug("Starting {}", task);
    executor.submit(new Callable<Void>() {
      @Override
      public final Void call() {
        task.run(current);
        return null;
      }
    });
  }


  @Override
  public final synchronized void stop() {
    if (token == null) throw new IllegalStateException("Task has not been started.");

    log.debug("Cancelling {}", task);
    token.cancel();
    token = null;
  }

}
