/*
 * Runtime exception that wraps a checked Exception and returns it through both getException and
 * getCause.
 */
package com.zt.jrebel.android.lambda.utils;

public class UncheckedWrapperException extends RuntimeException {
    public UncheckedWrapperException(Exception e) {
        super(e);
    }

    public synchronized Exception getException() {
        // The cast holds because the only constructor stores an Exception as the cause.
        return (Exception) super.getCause();
    }

    @Override
    public Throwable getCause() {
        return getException();
    }
}
