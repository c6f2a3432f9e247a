package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.util.retry.OutOfRetriesException;
import com.talnolio.jrebel.android.util.retry.RetryException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the delegate again, after a pause, while it throws RetryException; OutOfRetriesException after the last attempt.
 */
public class RetryingCallable<E> implements Callable<E> {
    private static final Logger logger = LoggerFactory.getLogger(RetryingCallable.class);
    protected final Callable<E> delegate;
    protected final Delays delay;
    protected final int maxAttempts;

    public RetryingCallable(Callable<E> delegate, Delays delay, int maxAttempts) {
        this.delegate = delegate;
        this.delay = delay;
        this.maxAttempts = maxAttempts;
    }

    @Override
    public E call() throws Exception {
        for (int i = 0; i < maxAttempts; i++) {
            try {
                return delegate.call();
            } catch (RetryException e) {
                if (i == maxAttempts - 1) {
                    throw new OutOfRetriesException("Could not execute " + delegate + ", tried " + maxAttempts + " times",
                        e.getCause() != null ? e.getCause() : e);
                }
                logger.debug("Retrying {} in {}", delegate, delay);
                Thread.sleep(delay.toMillis());
            }
        }
        throw new AssertionError();
    }
}
