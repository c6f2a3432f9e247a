package com.talnolio.jrebel.android.runtime.runtime.accessor;

/**
 * Implemented by the accessor class generated for each reloaded class version ("$$A$"); its selector runs a
 * static member of the current version by selector index.
 */
public interface AccessorInterface {

    Object __jr_static_selector__(int selector, Object[] args);
}
