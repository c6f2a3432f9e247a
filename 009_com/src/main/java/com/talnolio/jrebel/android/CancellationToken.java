/*
 * Uses a settable future as a one-way cancellation flag. cancel completes the future,
 * throwIfCancelled and awaitCancellation test it, and addListener attaches callbacks to it.
 */
package com.talnolio.jrebel.android;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cancellation signal backed by a future; listeners run once it is cancelled.
 */
public class CancellationToken {

  private static final Logger log = LoggerFactory.getLogger(CancellationToken.class);

  private final SettableFuture<Void> future;

  public static CancellationToken create() {
    return new CancellationToken(SettableFuture.<Void>create());
  }

  protected CancellationToken(SettableFuture<Void> future) {
    this.future = future;
  }

  public void cancel() {
    log.debug("Cancelling {}", this);
    // Listeners use a direct executor, so they run on the thread calling cancel. A second cancel
    // leaves the already-set future unchanged.
    future.set(null); // completes all listeners
  }


  public void throwIfCancelled() {
    if (future.isDone()) throw new CancellationException();
  }

  public void awaitCancellation(long wait) throws InterruptedException {
    try {
      // Blocks for at most 50 milliseconds. Completion within that time means cancelled and throws
      // CancellationException; a timeout returns normally.
      future.get(50, TimeUnit.MILLISECONDS);
      throw new CancellationException();
    } catch (TimeoutException expected) {
    } catch (ExecutionException e) {
      throw new RuntimeException("Unexpected:", e);
    }
  }

  public void addListener(Runnable listener) {
    // A listener added after cancellation runs at once on the calling thread.
    future.addListener(listener, MoreExecutors.directExecutor());
  }

}
