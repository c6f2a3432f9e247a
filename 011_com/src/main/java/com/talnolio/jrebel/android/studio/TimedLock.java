package com.talnolio.jrebel.android.studio;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A lock that is waited for up to a given time.
 */
public interface TimedLock {

  <T, E extends Exception> T runLocked(LockedCallable<T, E> callable, long timeout, TimeUnit unit)
      throws E, InterruptedException, TimeoutException;

  interface LockedCallable<T, E extends Exception> {
    T call() throws E;
  }
}
