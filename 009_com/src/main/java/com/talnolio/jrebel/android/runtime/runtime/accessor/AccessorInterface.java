package com.talnolio.jrebel.android.runtime.runtime.accessor;

/**
 * Implemented by the accessor class generated for each reloaded class version ("$$A$"); its selector runs a
 * member of the current version by selector index.
 */
public interface AccessorInterface {

    Object __jr_static_selector__(int selector, Object[] args);

    /** Runs an instance method of the current version on the given instance. */
    Object __jr_selector__(int selector, Object target, Object[] args);
}
