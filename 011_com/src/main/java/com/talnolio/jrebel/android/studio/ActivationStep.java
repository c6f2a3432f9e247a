package com.talnolio.jrebel.android.studio;

/**
 * A step of the licence wizard.
 */
public interface ActivationStep<T> extends ActivationPage<T> {
}
