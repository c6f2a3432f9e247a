package com.talnolio.jrebel.remoting.util;

import java.util.concurrent.ExecutorService;

import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Allows to disable a pool so that executed tasks are not running anymore
 */
public class CancellableExecutor {

  /**
   * Shared by all instances. Warnings for rejected tasks go here.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CancellableExecutor.class);

  private final ExecutorService executor;
  /**
   * Set once and never reset, so a canceled instance rejects every later submit.
   */
  private boolean canceled = false;

  public CancellableExecutor() {
    executor = ExecutorUtil.newSingleThreadExecutor("rebel-CancellableExecutorService-%d");
  }

  /**
   * Runs a new runnable in this pool unless the pool is cancelled
   * @param runnable Runnable to execute
   * @return true if the request was accepted
   */
  public boolean submit(Runnable runnable) {
    if (!canceled) {
      executor.submit(runnable);
      return true;
    } else {
      // The exception is only passed to the log so that the caller's stack is recorded. Nothing is
      // thrown.
      log.warn("Rejecting runnable as pool is canceled: {}", runnable, new IllegalStateException("Stack"));
      return false;
    }
  }

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

  public void shutdown() {
    // Cancel first so that any submit arriving after this call is refused here and never reaches
    // the stopped executor.
    cancel();
    executor.shutdownNow();
  }
}
