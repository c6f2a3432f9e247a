/*
 * A Function whose body may throw checked exceptions. apply rethrows runtime exceptions unchanged
 * and wraps the others in UncheckedWrapperException; Errors are not caught.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.lambda.utils.UncheckedWrapperException;

import java.util.function.Function;

@FunctionalInterface public interface ThrowingFunction<T, R> extends Function<T, R> {
    @Override
    default R apply(T t) {
        try {
            return applyThrowing(t);
        } catch(Exception ex) {
            if(ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new UncheckedWrapperException(ex);
            }
        }
    }
    R applyThrowing(T t) throws Exception;
}
