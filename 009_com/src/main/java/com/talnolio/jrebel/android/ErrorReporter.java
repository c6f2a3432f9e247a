package com.talnolio.jrebel.android;

/**
 * Where the metrics reporter hands the exceptions of unexpected errors.
 */
public interface ErrorReporter {
    void report(Throwable error);
}
