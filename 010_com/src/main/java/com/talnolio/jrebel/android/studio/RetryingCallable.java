/*
 * Calls a delegate Callable up to maxAttempts times and sleeps for delay between attempts. It
 * retries only when the delegate throws RetryException; any other exception propagates at once.
 */
package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.util.retry.OutOfRetriesException;
import com.talnolio.jrebel.android.util.retry.RetryException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;

public class RetryingCallable<E> extends CallableWrapper<E> {

  private static final Logger logger = LogFactory.getLogger(RetryingCallable.class);

  protected final TimeSpan delay;

  protected final int maxAttempts;

  public RetryingCallable(Callable<E> delegate, TimeSpan delay, int maxAttempts) {
    super(delegate);
    this.delay = delay;
    this.maxAttempts = maxAttempts;
  }

  @Override
  public E call() throws Exception {
    for (int i = 0; i < maxAttempts; i++) {
      try {
        return delegate.call();
      } catch (RetryException e) {
        // With maxAttempts 3 and a delay of 2 seconds, failures at i 0 and i 1 each sleep 2000 ms,
        // and a failure at i 2 throws OutOfRetriesException without sleeping.
        boolean lastAttempt = i == maxAttempts - 1;
        if (lastAttempt) {
          Throwable cause = e;
          // The RetryException's own cause is preferred, so the thrown exception points at the
          // underlying failure.
          if (e.getCause() != null) {
            cause = e.getCause();
          }
          throw new OutOfRetriesException("Could not execute " + delegate + ", tried " + maxAttempts + " times",
              cause);
        }
        onRetry(e);
        Thread.sleep(delay.toMillis());
      }
    }
    // Reached only when maxAttempts is zero or negative, because otherwise the loop either returns
    // or throws.
    throw new AssertionError();
  }

  protected void onRetry(RetryException e) {
    log("Retrying {} in {}", delegate, delay);
  }

  protected void log(String message, Object... parameters) {
    logger.b(message, parameters);
  }
}
