/*
 * A Consumer whose body may throw checked exceptions. accept rethrows runtime exceptions unchanged
 * and wraps other exceptions in UncheckedWrapperException, while Errors pass through uncaught.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.lambda.utils.UncheckedWrapperException;

import java.util.function.Consumer;

public interface ThrowingConsumer<T> extends Consumer<T> {
    @Override
    default void accept(T t) {
        try {
            acceptThrowing(t);
        } catch(Exception ex) {
            if(ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new UncheckedWrapperException(ex);
            }
        }
    }
    public void acceptThrowing(T t) throws Exception;
}
