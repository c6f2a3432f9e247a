/*
 * Cancellation token that is never cancelled, shared as NONE. Checks pass, listeners are ignored,
 * and cancel throws UnsupportedOperationException.
 */
package com.talnolio.jrebel.android;

import com.google.common.util.concurrent.SettableFuture;

public final class NoopCancellationToken extends CancellationToken {

  public static final CancellationToken NONE = new NoopCancellationToken(null);

  private NoopCancellationToken(SettableFuture<Void> future) {
    super(null);
  }

  @Override
  public final void cancel() {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void throwIfCancelled() {
  }

  @Override
  public final void awaitCancellation(long wait) throws InterruptedException {
    // Sleeps 50 milliseconds, the same time a live token waits when it is not cancelled.
    Thread.sleep(50);
  }

  @Override
  public final void addListener(Runnable listener) {
  }

}
