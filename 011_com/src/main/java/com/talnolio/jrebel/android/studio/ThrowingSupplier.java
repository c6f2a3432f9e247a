/*
 * A Supplier whose body may throw checked exceptions. get rethrows runtime exceptions unchanged
 * and wraps the others in UncheckedWrapperException; Errors pass through untouched.
 */
package com.talnolio.jrebel.android.studio;

import com.zt.jrebel.android.lambda.utils.UncheckedWrapperException;

import java.util.function.Supplier;

@FunctionalInterface public interface ThrowingSupplier<T> extends Supplier<T> {
    @Override
    default T get() {
        try {
            return getThrowing();
        } catch(Exception ex) {
            if(ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new UncheckedWrapperException(ex);
            }
        }
    }
    T getThrowing() throws Exception;
}
