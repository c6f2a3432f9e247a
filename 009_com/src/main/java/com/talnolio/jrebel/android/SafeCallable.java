/*
 * Runs a wrapped task through TaskWrapper and turns shutdown-style failures into a quiet null
 * result: interruption, closed-by-interrupt channels, closed watch services, and a shut-down
 * connection pool. Every other throwable is rethrown unchanged, checked or not.
 */
package com.talnolio.jrebel.android;

import java.nio.channels.ClosedByInterruptException;
import java.nio.file.ClosedWatchServiceException;
import java.util.concurrent.Callable;

public final class SafeCallable extends TaskWrapper {

  public SafeCallable(Callable<Void> wrapped) {
    super(wrapped);
  }

  @Override
  public Void call() {
    try {
      return (Void) super.call();
    } catch (InterruptedException | ClosedByInterruptException | ClosedWatchServiceException ie) {
      return null;
    } catch (Throwable e) {
      // Matches only this exact message text.
      if (e instanceof IllegalStateException && "Connection pool shut down".equals(e.getMessage())) {
        return null;
      }
      throw SafeCallable.<RuntimeException>sneakyThrow(e);
    }
  }

  // Rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
    throw (E) t;
  }
}
