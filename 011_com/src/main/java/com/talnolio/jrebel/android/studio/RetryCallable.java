/*
 * Calls a delegate up to maxAttempts times, sleeping for the backoff between attempts. It retries
 * only when the delegate throws RetryException; any other exception ends the loop at once.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.util.retry.OutOfRetriesException;
import com.talnolio.jrebel.android.util.retry.RetryException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryCallable<E> extends CallableWrapper<E> {

  private static final Logger log = LoggerFactory.getLogger(RetryCallable.class);

  protected final Duration backoff;
  protected final int maxAttempts;

  public RetryCallable(Callable<E> delegate, Duration backoff, int maxAttempts) {
    super(delegate);
    this.backoff = backoff;
    this.maxAttempts = maxAttempts;
  }

  @Override
  public E call() throws Exception {
    for (int i = 0; i < maxAttempts; i++) {
      try {
        return delegate.call();
      } catch (RetryException e) {
        // On the last attempt, the RetryException's own cause (if any) becomes the cause of the
        // OutOfRetriesException. For example, with 3 attempts and a 2-second backoff, the delegate
        // runs at most 3 times with two sleeps in between.
        if (i == maxAttempts - 1) {
          Throwable cause = e;
          if (e.getCause() != null) {
            cause = cause.getCause();
          }
          throw new OutOfRetriesException("Could not execute " + delegate + ", tried " + maxAttempts + " times", cause);
        }
        logRetry(e);
        // An interrupt during the sleep ends retrying with InterruptedException.
        Thread.sleep(backoff.toMillis());
      }
    }
    // reached only when maxAttempts is not positive
    throw new AssertionError();
  }

  protected void logRetry(RetryException e) {
    log("Retrying {} in {}", delegate, backoff);
  }

  protected void log(String msg, Object... args) {
    log.debug(msg, args);
  }

}
