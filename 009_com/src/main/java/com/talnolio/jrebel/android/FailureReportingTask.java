/*
 * Runs the wrapped Callable through TaskWrapper, and if it throws anything, stores the Throwable
 * in the given future and returns null. Success leaves the future untouched, so a null result
 * alone does not signal failure.
 */
package com.talnolio.jrebel.android;

import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Callable;

final class FailureReportingTask<E> extends TaskWrapper<E> {
    private final SettableFuture<Void> future;

    FailureReportingTask(Callable<E> runnable, SettableFuture<Void> future) {
        super(runnable);
        this.future = future;
    }

    @Override
    public final E call() {
        try {
            return super.call();
        } catch (Throwable t) {
            // the failure is passed to the future instead of being thrown
            future.setException(t);
        }
        return null;
    }
}
