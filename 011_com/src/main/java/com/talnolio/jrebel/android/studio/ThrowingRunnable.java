/*
 * A Runnable whose body may throw checked exceptions. run rethrows runtime exceptions as they are
 * and wraps other exceptions in UncheckedWrapperException.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.lambda.utils.UncheckedWrapperException;

@FunctionalInterface public interface ThrowingRunnable extends Runnable {

    @Override
    default void run() {
        try {
            runThrowing();
        } catch(Exception ex) {
            if(ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new UncheckedWrapperException(ex);
            }
        }
    }
    void runThrowing() throws Exception;
}
